/*
 * Each entry point takes the game's Activity and answers through a listener instead of a return
 * value. Its parameters travel in string maps with keys such as file_path, image_token,
 * need_review, server_id, role_id, aspect_x and aspect_y, as the example and the tests fill them.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity

/**
 * The module's service: pick a local image, upload it with or without review, re-request a
 * review and fetch image URLs. Obtained through ModuleManager.getService.
 */
interface IMediaUploadService {

    fun accessLocalImage(
        context: Activity,
        sourceType: Int,
        needCrop: Boolean,
        map: Map<String, String>,
        callback: AccessImgCallback
    )

    fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback)

    /**
     * Picks an image as accessLocalImage does and uploads it, reporting through the upload
     * listener; the tests expect code 7 at once when the map has no image_token.
     */
    fun oneKeyUploadGameImage(
        context: Activity,
        sourceType: Int,
        needCrop: Boolean,
        map: MutableMap<String, String>,
        callback: UploadImgCallback
    )

    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback)

    /**
     * An empty uuids array is refused with code 7 in the tests, without waiting.
     */
    fun fetchGameImages(
        context: Activity,
        uuids: Array<out String>?,
        extra: String?,
        callback: DownloadImagesCallback
    )

    fun fetchGameCompressImage(
        context: Activity,
        uuid: String,
        extra: String?,
        width: Int?,
        height: Int?,
        callback: DownloadImgCallback
    )

    fun fetchGameCompressImages(
        context: Activity,
        uuids: Array<out String>?,
        extra: String?,
        width: Int?,
        height: Int?,
        callback: DownloadImagesCallback
    )

    fun fastRequestReview(context: Activity, map: Map<String, String>, callback: ReviewImgCallback)
}
