package optional.mediaupload

/**
 * What cloud storage answers for an uploaded file: the uri it is stored under.
 */
data class UploadedImageInfo(val uri: String?)
