package com.bytedance.ttgame.module.secure.api

import android.os.Build

/**
 * Stand-in for the game SDK host's security module: judges from android.os.Build whether the
 * device is an emulator.
 */
class SecureService : ISecureService {
    override fun isEmulatorBackUp(callback: ISecureEmulatorCallback) {
        val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
        callback.OnSuccess(isEmulator, null)
    }
}
