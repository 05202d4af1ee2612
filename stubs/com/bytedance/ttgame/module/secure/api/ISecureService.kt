package com.bytedance.ttgame.module.secure.api

/** Stand-in for the game SDK host's security module: the emulator check. */
interface ISecureService {
    fun isEmulatorBackUp(callback: ISecureEmulatorCallback)
}

interface ISecureEmulatorCallback {
    fun OnSuccess(isEmulator: Boolean, msg: String?)

    fun OnFailed(errorCode: Int, errorMsg: String?)
}
