package com.bytedance.ttgame.main.internal.settings

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Stand-in for the game SDK host's app settings: hands on the JSON in the file named by the
 * setting gsdk.settings_file, or null where none is set.
 */
class GsdkSettingsService : IGsdkSettingsService {

    override fun initAPPSettings(context: Context?): IGsdkSettingsService = this

    override fun requestAPPSettings(callback: IGsdkSettingsService.SettingsUpdateCallback) {
        val file = System.getProperty("gsdk.settings_file")
        callback.onSettingsUpdate(file?.let { JSONObject(File(it).readText()) })
    }
}
