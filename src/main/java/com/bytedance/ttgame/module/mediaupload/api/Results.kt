/*
 * Holds the data classes the listeners receive, plus the generic envelope into which Gson parses
 * the image service's JSON replies, with SerializedName fixing each wire key.
 */
package com.bytedance.ttgame.module.mediaupload.api

import com.google.gson.annotations.SerializedName

data class ErrorResponse(val code: Int, val message: String)

/** A local image: its file uri and path, its size in pixels and in bytes. */
data class AccessImageResult(
    val code: Int,
    val message: String,
    val uri: String,
    val path: String,
    val width: Int,
    val height: Int,
    val filePath: String?,
    val mimeType: String?,
    val size: Long
)

/**
 * uri may be null or empty, as after an upload with review, where the example has to learn the uri
 * from its image service.
 */
data class UploadImageResult(
    val code: Int,
    val message: String?,
    val reviewResult: Boolean?,
    val imagePath: String?,
    val cdnUrl: String,
    val uri: String?,
    val imageResult: AccessImageResult?
)

data class DownLoadImageResult(
    @SerializedName("url")
    val url: String?
)

data class ReviewImageResult(val reviewResult: Boolean?)

/**
 * The image service's reply envelope.
 */
class Response<T> {
    /**
     * Private vals with defaults and a no-argument constructor: Gson fills them by reflection, and
     * a reply missing a key leaves code 0, or a null message or data.
     */
    @SerializedName("code")
    private val code: Int = 0

    @SerializedName("message")
    private val message: String? = null

    @SerializedName("data")
    private val data: T? = null

    fun getCode(): Int = code

    fun getMessage(): String? = message

    fun getData(): T? = data
}
