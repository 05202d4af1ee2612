/*
 * Static entry point that runs an UploadTask directly on the caller's thread, passing null upload
 * parameters through unchanged.
 */
package optional.mediaupload

class UploadStarter {

    companion object {

        @JvmStatic
        fun start(
            uploadParams: FetchUploadParamResult?,
            path: String,
            listener: VCloudUploadCallback
        ) {
            UploadTask(uploadParams, path, listener).run()
        }
    }
}
