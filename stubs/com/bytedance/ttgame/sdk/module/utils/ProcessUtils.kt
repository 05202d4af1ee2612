package com.bytedance.ttgame.sdk.module.utils

import android.app.Application
import android.content.Context

/** Stand-in for the game SDK host's process helper: the main process is named as the package. */
object ProcessUtils {
    fun isInMainProcess(context: Context?): Boolean =
        context != null && Application.getProcessName() == context.packageName
}
