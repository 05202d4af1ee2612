/*
 * Asks for runtime permissions on behalf of a caller and returns each result through a
 * ResultReceiver, then finishes. The caller supplies "result_receiver", "permissions" and
 * "request_code" extras. The system dialog's answer is sent back once with the original request
 * code.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.app.ActivityCompat
import timber.log.Timber

class ProxyPermissionActivity : Activity() {
    private var resultReceiver: ResultReceiver? = null
    private var requestCode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request only on first creation. After recreation the system dialog is still pending, so
        // only the receiver and the request code are restored.
        if (savedInstanceState == null) {
            resultReceiver = intent.getParcelableExtra("result_receiver")
            val permissions = intent.getStringArrayExtra("permissions")
            requestCode = intent.getIntExtra("request_code", 0)
            // The permissions extra is required; !! throws if it is missing.
            ActivityCompat.requestPermissions(this, permissions!!, requestCode)
        } else {
            resultReceiver = savedInstanceState.getParcelable("result_receiver")
            requestCode = savedInstanceState.getInt("request_code")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("result_receiver", resultReceiver)
        outState.putInt("request_code", requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val bundle = Bundle()
        // A result for a different code still sends an empty bundle and finishes.
        if (requestCode == this.requestCode) {
            for (i in permissions.indices) {
                // Each key is a permission name, and its value is
                // PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. If the request is
                // interrupted, the arrays are empty and so is the bundle.
                bundle.putInt(permissions[i], grantResults[i])
            }
        } else {
            Timber.tag("{gsdk_mediaupload}").w("get onRequestPermissionsResult with wrong requestCode: %d; skipping..", requestCode)
        }
        resultReceiver!!.send(requestCode, bundle)
        finish()
    }

}
