package com.bytedance.ttgame.main.internal.settings

import android.content.Context
import org.json.JSONObject

/** Stand-in for the game SDK host's app settings service. */
interface IGsdkSettingsService {

    fun initAPPSettings(context: Context?): IGsdkSettingsService?

    fun requestAPPSettings(callback: SettingsUpdateCallback)

    interface SettingsUpdateCallback {
        fun onSettingsUpdate(jsonObject: JSONObject?)
    }
}
