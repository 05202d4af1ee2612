package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

/** Stand-in for the game SDK host's permission helper: true when every permission is granted. */
object PermissionUtil {
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
