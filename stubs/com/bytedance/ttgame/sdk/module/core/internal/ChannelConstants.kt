package com.bytedance.ttgame.sdk.module.core.internal

/**
 * Stand-in for the game SDK host's channel constants: the image service's address is the setting
 * gsdk.server_url, by default the image-service stand-in on this machine.
 */
object ChannelConstants {
    val GSDK_SERVER_URL: String
        get() = System.getProperty("gsdk.server_url", "http://127.0.0.1:8765/")
}
