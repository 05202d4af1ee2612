/*
 * Handles the reviewImage reply that ends a reviewed upload, which requestReview starts after the
 * transfer succeeds. A bad reply fails the upload with the body code when a body exists (5
 * otherwise) and reports a failed security-check status; a transport failure uses code 1. A good
 * reply always ends in onUploadSuccess, even when the review rejects the image, so the verdict
 * must be read from reviewResult in UploadImageResult. The security-check status is marked as
 * passed only when that verdict is true.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CODE_SUCCESS
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_EXTRA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_FILE_PATH
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.UPLOAD_PIC_SECURITY_CHECK
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import optional.mediaupload.MediaReporter
import optional.mediaupload.ReviewResult
import optional.mediaupload.StatusReporter

class UploadSecurityCheckCallback(
    private val map: Map<String, String>,
    private val callback: UploadImgCallback,
    private val activity: Activity
) : RetrofitCallback<Response<ReviewResult>> {
    override fun onResponse(
        call: Call<Response<ReviewResult>>?,
        response: RetrofitResponse<Response<ReviewResult>>?
    ) {
        val bodyResponse: Response<ReviewResult>? = response?.body()
        if (response == null || !response.isSuccess || bodyResponse == null || bodyResponse.getCode() != CODE_SUCCESS) {
            // The code comes from the body rather than the HTTP status. For example, a body with
            // code -1 yields ErrorResponse(-1, ...), and only a missing body falls back to 5.
            val code = bodyResponse?.getCode() ?: 5
            callback.onUploadFailed(
                ErrorResponse(
                    code,
                    activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = bodyResponse?.getMessage() ?: activity.resources.getString(R.string.gsdk_mediaupload_review_error)
            MediaReporter.sendStatus(UPLOAD_PIC_SECURITY_CHECK, false, code, errorMsg)
            return
        }
        // Only a true verdict keeps the local file path. False or null gives an empty path, and
        // buildImageResult receives that same value. The CDN URL and uri fields are left empty on
        // this path.
        val reviewResult: Boolean? = bodyResponse.getData()?.reviewResult
        //TODO 这个imagePath参数在返回数据中没有
        val imagePath: String? =
            if (reviewResult == true) map[KEY_FILE_PATH] else ""
        callback.onUploadSuccess(
            UploadImageResult(
                bodyResponse.getCode(),
                bodyResponse.getMessage(),
                reviewResult,
                imagePath,
                "",
                "",
                MediaReporter.buildImageResult(activity, imagePath)
            ),
            map[KEY_EXTRA]
        )
        StatusReporter.report("gsdk_mediaupload_status_all", 0)

        val errorMsg = bodyResponse.getMessage() ?: ""
        MediaReporter.sendStatus(UPLOAD_PIC_SECURITY_CHECK, (reviewResult == true), bodyResponse.getCode(), errorMsg)
    }

    override fun onFailure(call: Call<Response<ReviewResult>>?, t: Throwable) {
        callback.onUploadFailed(
            ErrorResponse(
                1,
                activity.resources.getString(R.string.gsdk_mediaupload_review_error)
            ),
            map[KEY_EXTRA]
        )

        val errorMsg =
            activity.resources.getString(R.string.gsdk_mediaupload_review_error)
        MediaReporter.sendStatus(UPLOAD_PIC_SECURITY_CHECK, false, 1, errorMsg)
    }

}
