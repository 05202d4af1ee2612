/*
 * Runs one upload and then one URL fetch under Robolectric, driving the module the way a host and
 * a game would. It starts a local image service, writes its address into the gsdk.server_url
 * setting, starts the module manager, grants storage rights and builds a game activity before
 * asking for IMediaUploadService. Both service calls answer through callbacks that arrive on the
 * main looper, so after each call the test idles that looper until a flag set by a callback holds
 * or thirty seconds pass. The upload's uri, or else the one uri the server stored, is what the
 * fetch asks for.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import imageservice.ImageServiceStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: plays the host and a game under Robolectric. Uploads the image file given
 * as -Dimage (without review when -Dserver_id and -Drole_id are given, else with review and
 * -Dimage_token), then fetches that image's URL.
 */
@RunWith(RobolectricTestRunner::class)
class UploadExample {

    @Test
    fun uploadThenFetch() {
        val server = ImageServiceStub().start()
        // The local service's address, set before the module manager starts.
        System.setProperty("gsdk.server_url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        ModuleManager.start(app)
        // Granted on the application's shadow before the upload reads the file named by -Dimage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // setup() takes the activity through create, start and resume, so it can serve as the
        // context of the service calls.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The !! fails at once if no module serves this interface.
        val service = ModuleManager.getService(IMediaUploadService::class.java)!!

        val map = mutableMapOf("file_path" to System.getProperty("image", ""))
        val serverId = System.getProperty("server_id")
        val roleId = System.getProperty("role_id")
        // The no-review mode needs both ids; with only one of them given, the map falls back to
        // review with a token.
        if (serverId != null && roleId != null) {
            map.putAll(mapOf("need_review" to "false", "server_id" to serverId, "role_id" to roleId))
        } else {
            // The default token is used when -Dimage_token is not set.
            map["image_token"] = System.getProperty("image_token", "example-token")
        }
        // Written by the callbacks while the loop below idles the main looper, and read by that
        // loop's condition.
        var uploaded: UploadImageResult? = null
        var failed = false
        service.uploadGameImage(game, map, object : UploadImgCallback {
            override fun onUploadSuccess(result: UploadImageResult, extra: String?) {
                println("uploaded: $result")
                uploaded = result
            }

            override fun onUploadFailed(error: ErrorResponse, extra: String?) {
                println("upload failed: $error")
                failed = true
            }

            // Only prints the percent; the loop does not wait on progress.
            override fun onUploading(progress: Long, extra: String?) = println("uploading: $progress%")
        })
        // Ends when either upload callback has fired; after thirty seconds with neither, the code
        // goes on with uploaded still null.
        runMainLooperUntil { uploaded != null || failed }
        // A failed or unanswered upload closes the server and ends the test without a fetch.
        val result = uploaded ?: return server.close()

        // With review the result carries no uri: the game learns it from its image service.
        val uuid = result.uri?.ifEmpty { null } ?: server.storedUris().single()
        // Both callbacks set it, since the test only waits for an answer and prints either
        // outcome.
        var fetched = false
        service.fetchGameImage(game, uuid, null, object : DownloadImgCallback {
            override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) {
                println("image url: ${result.url}")
                fetched = true
            }

            override fun onDownloadFailed(error: ErrorResponse, extra: String?) {
                println("fetching the url failed: $error")
                fetched = true
            }
        })
        runMainLooperUntil { fetched }
        server.close()
    }

    /**
     * Idles the main looper in ten-millisecond steps so callbacks posted from other threads get
     * delivered. It gives up silently after thirty seconds, so callers must check their own flags.
     */
    private fun runMainLooperUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
