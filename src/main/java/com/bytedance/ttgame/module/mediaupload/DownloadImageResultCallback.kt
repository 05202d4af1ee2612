/*
 * Turns the Retrofit reply to a single-image lookup into DownloadImgCallback calls and reports
 * each failure to ErrorReporter. The caller's extra is passed through unchanged in every case. A
 * transport failure gives code 1. A failed HTTP status, a missing body or a body code other than
 * CODE_SUCCESS gives the caller code 6, while ErrorReporter gets the HTTP status (or 6 when there
 * is no response) and the server message when the body has one.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CODE_SUCCESS
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import optional.mediaupload.ErrorReporter

class DownloadImageResultCallback(
    private val callback: DownloadImgCallback,
    private val activity: Activity,
    private val extra: String?
) : RetrofitCallback<Response<DownLoadImageResult>> {
    override fun onFailure(call: Call<Response<DownLoadImageResult>>?, t: Throwable?) {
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
        call: Call<Response<DownLoadImageResult>>?,
        response: RetrofitResponse<Response<DownLoadImageResult>>?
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
        // A success body with no data still counts as success, and the caller then receives
        // DownLoadImageResult(null) instead of null.
        callback.onDownloadSuccess(bodyResponse.getData() ?: DownLoadImageResult(null), extra)
    }

}
