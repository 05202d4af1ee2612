package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import org.json.JSONObject

/**
 * Stand-in for the game SDK host's main service. The app id and BOE flag come from the settings
 * gsdk.app_id and gsdk.boe; each log event is printed with its parameters.
 */
class MainInternalService : IMainInternalService {

    override fun getAppContext(): Context = ModuleManager.application

    override fun getSdkConfig(): SdkConfig = SdkConfig(
        System.getProperty("gsdk.app_id", "1000"),
        System.getProperty("gsdk.boe", "false").toBoolean()
    )

    override fun sendLog(event: String, params: JSONObject) {
        println("[host log] $event $params")
    }

    override fun sendItfStatistics(event: String, params: Map<String, Any>) {
        println("[host statistics] $event ${JSONObject(params)}")
    }
}
