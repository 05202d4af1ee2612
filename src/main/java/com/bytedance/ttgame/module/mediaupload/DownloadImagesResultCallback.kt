/*
 * Batch form of the single-image download callback: it converts the reply to one request for many
 * uuids, whose data is a map of strings, into DownloadImagesCallback calls with the caller's extra
 * passed through. A transport failure gives code 1. A failed HTTP status, a missing body or a
 * non-success body code gives the caller code 6, and ErrorReporter gets the HTTP status (or 6)
 * with the server message when present.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CODE_SUCCESS
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import optional.mediaupload.ErrorReporter

class DownloadImagesResultCallback(
    private val callback: DownloadImagesCallback,
    private val activity: Activity,
    private val extra: String?
) : RetrofitCallback<Response<Map<String,String>>> {
    override fun onFailure(call: Call<Response<Map<String, String>>>?, t: Throwable?) {
        callback.onDownloadFailed(
            ErrorResponse(
                1,
                activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)
            ), extra
        )
        ErrorReporter.report(
            1,
            activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)
        )
    }

    override fun onResponse(
        call: Call<Response<Map<String, String>>>?,
        response: RetrofitResponse<Response<Map<String, String>>>?
    ) {
        val bodyResponse = response?.body()
        if (response == null || !response.isSuccess || bodyResponse == null || bodyResponse.getCode() != CODE_SUCCESS) {
            callback.onDownloadFailed(
                ErrorResponse(
                    6,
                    activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)
                ), extra
            )
            val code = response?.code() ?: 6
            val message =
                bodyResponse?.getMessage() ?: activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)
            ErrorReporter.report(code, message)
            return
        }
        // There is no default here, unlike the single-image callback: whatever getData() returns
        // is handed over, with no substitute for missing data.
        callback.onDownloadSuccess(bodyResponse.getData(), extra)
    }
}
