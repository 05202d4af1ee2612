/*
 * Uploads one local file to the storage host named in FetchUploadParamResult and reports the
 * stored uri to a VCloudUploadCallback. run() only checks the parameters and starts a worker
 * thread. upload() loops over attempts, each calling send(), which streams the whole file in one
 * POST and reads the uri from the JSON reply. Every listener call, progress included, is posted
 * through a Handler on the main looper, so the listener runs on the main thread in the order the
 * calls were posted.
 */
package optional.mediaupload

import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends the file at path to cloud storage at https://{host}/ with the parameters' upload token.
 * run() may be called on the main thread, so the transfer runs on a thread of its own; the
 * listener is called on the main looper. A failed transfer is tried again, the whole file, up to
 * fileRetryCount times.
 */
internal class UploadTask(
    private val params: FetchUploadParamResult?,
    private val path: String,
    private val listener: VCloudUploadCallback
) : Runnable {

    /**
     * Built on whichever thread makes the task, but always bound to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun run() {
        // Missing parameters fail with code -2, still posted, so the listener never runs inside
        // run().
        if (params == null) {
            mainHandler.post { listener.onFailed(CODE_NO_PARAMS, "no upload parameters") }
            return
        }
        Thread({ upload(params) }, "gsdk-mediaupload-upload").start()
    }

    private fun upload(params: FetchUploadParamResult) {
        // Overwritten by each failed attempt, so the last failure is the one reported; the default
        // stays only when the range below is empty, as with a negative fileRetryCount.
        var failure = StorageException(CODE_IO_ERROR, null)
        // An inclusive range: fileRetryCount 2 gives attempts 0, 1 and 2, three sends in all.
        for (attempt in 0..params.fileRetryCount) {
            try {
                val uri = send(params, File(path))
                // Returns straight after posting success, so no further attempt runs.
                mainHandler.post { listener.onSuccess(UploadedImageInfo(uri)) }
                return
            } catch (e: StorageException) {
                failure = e
            } catch (e: IOException) {
                failure = StorageException(CODE_IO_ERROR, e.message)
            } catch (e: JSONException) {
                failure = StorageException(CODE_IO_ERROR, e.message)
            }
        }
        mainHandler.post { listener.onFailed(failure.code, failure.message) }
    }

    /** Returns the uri the storage answers. */
    private fun send(params: FetchUploadParamResult, file: File): String {
        // One new connection per attempt, to the host's /upload path.
        val connection = URL("https://${params.host}/upload").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // sliceTimeout is taken as seconds: 10 gives 10000 ms for connecting and for each
            // read.
            connection.connectTimeout = params.sliceTimeout * 1000
            connection.readTimeout = params.sliceTimeout * 1000
            connection.setRequestProperty("Authorization", params.vCloudToken)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            val length = file.length()
            // Fixed-length streaming sends the body as it is written instead of buffering it, and
            // tells the server the exact Content-Length.
            connection.setFixedLengthStreamingMode(length)
            connection.outputStream.use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    var sent = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        sent += count
                        // Integer percent of the bytes written so far: 20000 of 65536 bytes gives
                        // 30. An empty file leaves the loop before this line on its first read.
                        val progress = sent * 100 / length
                        // One post per 16 KiB chunk; an attempt after a failure starts its
                        // progress again from low values.
                        mainHandler.post { listener.onProgress(progress) }
                    }
                }
            }
            // Reading responseCode waits for the reply; any status but 200 becomes a
            // StorageException whose code is that HTTP status.
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                // The error body, when there is one, becomes the message passed to onFailed.
                val reason = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw StorageException(status, reason)
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // getString throws JSONException when the reply has no uri, which upload() counts as a
            // failed attempt with code -1.
            return JSONObject(body).getString("uri")
        } finally {
            // In finally, so each attempt drops its connection whether it returned or threw.
            connection.disconnect()
        }
    }

    /**
     * Carries the code later given to onFailed: -1, -2 or an HTTP status.
     */
    private class StorageException(val code: Int, message: String?) : Exception(message)

    companion object {
        /**
         * Negative, so they cannot be mistaken for HTTP statuses.
         */
        private const val CODE_NO_PARAMS = -2
        private const val CODE_IO_ERROR = -1
        private const val CHUNK_SIZE = 16 * 1024
    }
}
