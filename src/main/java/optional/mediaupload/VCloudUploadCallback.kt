package optional.mediaupload

/**
 * Progress and outcome of one upload to cloud storage.
 */
interface VCloudUploadCallback {

    fun onSuccess(imageInfo: UploadedImageInfo)

    /** progress: the share of the file sent so far, in percent */
    fun onProgress(progress: Long)

    fun onFailed(code: Int, message: String?)
}
