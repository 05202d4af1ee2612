/*
 * Handles the reply to the re-review request that fastRequestReview sends. A failed HTTP status, a
 * missing body or a non-success body code gives the caller code 5, and ErrorReporter gets the HTTP
 * status (or 5) with the server message. A transport failure gives code 1 to both. On success the
 * caller receives the review verdict and the overall status is reported as 0.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CODE_SUCCESS
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import optional.mediaupload.ErrorReporter
import optional.mediaupload.ReviewResult
import optional.mediaupload.StatusReporter

class FastReviewCallback(
    private val callback: ReviewImgCallback,
    private val activity: Activity
) : RetrofitCallback<Response<ReviewResult>> {

    override fun onResponse(
        call: Call<Response<ReviewResult>>?,
        response: RetrofitResponse<Response<ReviewResult>>?
    ) {
        val bodyResponse = response?.body()
        if (response == null || !response.isSuccess || bodyResponse == null || bodyResponse.getCode() != CODE_SUCCESS) {
            callback.onReviewFailed(
                ErrorResponse(
                    5,
                    activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                )
            )

            val code = response?.code() ?: 5
            val message =
                bodyResponse?.getMessage() ?: activity.resources.getString(R.string.gsdk_mediaupload_review_error)
            ErrorReporter.report(code, message)
            return
        }
        // The verdict is null when the body has no data or no reviewResult; it is wrapped as is
        // and still reported as a success.
        callback.onReviewSuccess(ReviewImageResult(bodyResponse.getData()?.reviewResult))
        StatusReporter.report("gsdk_mediaupload_status_all", 0)
    }

    override fun onFailure(call: Call<Response<ReviewResult>>?, t: Throwable) {
        callback.onReviewFailed(
            ErrorResponse(
                1,
                activity.resources.getString(R.string.gsdk_mediaupload_review_error)
            )
        )

        ErrorReporter.report(
            1,
            activity.resources.getString(R.string.gsdk_mediaupload_review_error)
        )
    }
}
