/*
 * Tests URL fetches and review requests against a local image service. Small recorders keep each
 * listener's answer, and helpers call the service, then idle the main looper until an answer or an
 * error is set. The codes checked are 7 for refused arguments, 6 for an unknown image, 5 for an
 * unknown token and 1 when the configured address has nothing listening.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6, J7 and J8: image URLs and re-review, against the image-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImageUrlTest : HostTestBase() {

    /**
     * Either field being set means the fetch has answered.
     */
    private class Url : DownloadImgCallback {
        var url: String? = null
        var error: ErrorResponse? = null
        override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) { url = result.url }
        override fun onDownloadFailed(error: ErrorResponse, extra: String?) { this.error = error }
    }

    private class Urls : DownloadImagesCallback {
        var urls: Map<String, String>? = null
        var error: ErrorResponse? = null
        override fun onDownloadSuccess(urls: Map<String, String>?, extra: String?) { this.urls = urls }
        override fun onDownloadFailed(error: ErrorResponse, extra: String?) { this.error = error }
    }

    /**
     * Keeps the review verdict itself, which may be null, next to any error.
     */
    private class Review : ReviewImgCallback {
        var result: Boolean? = null
        var error: ErrorResponse? = null
        override fun onReviewSuccess(result: ReviewImageResult) { this.result = result.reviewResult }
        override fun onReviewFailed(error: ErrorResponse) { this.error = error }
    }

    private fun fetch(uuid: String): Url {
        val result = Url()
        service.fetchGameImage(activity, uuid, null, result)
        // Waits for either field, so a caller can check the url or the error code.
        awaitMain { result.url != null || result.error != null }
        return result
    }

    @Test
    fun storedImageUrlServesItsBytes() {
        val file = png(30, 20)
        // Uploaded without review, so the result carries the uri the fetch then names.
        val uri = upload(file).success!!.uri!!
        val url = fetch(uri).url!!
        // The fetched URL must serve exactly the uploaded file's bytes.
        assertArrayEquals(file.readBytes(), URL(url).readBytes())
    }

    @Test
    fun imageUrlErrors() {
        val blank = Url()
        // Checked without awaitMain: the error is already set when the call returns.
        service.fetchGameImage(activity, "  ", null, blank)
        // refused at once, before any request
        assertEquals(7, blank.error?.code)
        assertEquals(6, fetch("img-unknown").error?.code)

        // Binding port 0 gets a free port, and the socket closes at once, so nothing listens there
        // afterwards.
        val port = ServerSocket(0).use { it.localPort }
        setting("gsdk.server_url", "http://127.0.0.1:$port/")
        // startHost rebuilds the host after the server url changed.
        startHost()
        assertEquals(1, fetch("img-1").error?.code)
    }

    @Test
    fun batchOfUrls() {
        val first = upload().success!!.uri!!
        val second = upload().success!!.uri!!
        val result = Urls()
        // Compressed fetch at 100 by 100; only the keys are checked, one per uploaded uuid.
        service.fetchGameCompressImages(activity, arrayOf(first, second), null, 100, 100, result)
        awaitMain { result.urls != null || result.error != null }
        assertEquals(setOf(first, second), result.urls?.keys)

        val empty = Urls()
        // An empty array is refused with 7 at once, so there is no wait.
        service.fetchGameImages(activity, arrayOf(), null, empty)
        assertEquals(7, empty.error?.code)
    }

    @Test
    fun reRequestsReview() {
        // Uploaded with review under token-1, the token the review request below names.
        upload(token = "token-1")
        val review = review("token-1")
        assertEquals(true, review.result)
        assertEquals(7, review("").error?.code)
        // An empty token is refused with 7, and a token the service never saw gives 5.
        assertEquals(5, review("token-unknown").error?.code)
    }

    /**
     * Passes the token as image_token and waits for a verdict or an error.
     */
    private fun review(token: String): Review {
        val result = Review()
        service.fastRequestReview(activity, mapOf("image_token" to token), result)
        awaitMain { result.result != null || result.error != null }
        return result
    }
}
