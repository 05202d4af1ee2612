/*
 * Stores the emulator check result in MediaUploadService.mIsEmulator; a failed check leaves the
 * flag unchanged.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.secure.api.ISecureEmulatorCallback

class EmulatorCheckCallback : ISecureEmulatorCallback {
    override fun OnSuccess(isEmulator: Boolean, msg: String?) {
        MediaUploadService.mIsEmulator = isEmulator
    }

    override fun OnFailed(errorCode: Int, errorMsg: String?) {
    }
}
