/*
 * Declares the listeners through which the service reports each kind of call, each with a success
 * method and a failure method that carries an ErrorResponse. The upload, download and batch
 * listeners also pass back an extra string, and the upload listener adds progress reports in
 * percent while the file is sent.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface AccessImgCallback {
    fun onAccessSuccess(result: AccessImageResult)
    fun onAccessFailed(error: ErrorResponse)
}

interface UploadImgCallback {
    fun onUploadSuccess(result: UploadImageResult, extra: String?)
    fun onUploadFailed(error: ErrorResponse, extra: String?)
    /** progress: the share of the file sent so far, in percent */
    fun onUploading(progress: Long, extra: String?)
}

interface DownloadImgCallback {
    fun onDownloadSuccess(result: DownLoadImageResult, extra: String?)
    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

interface DownloadImagesCallback {
    /** urls: image uuid to url */
    fun onDownloadSuccess(urls: Map<String, String>?, extra: String?)
    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

interface ReviewImgCallback {
    fun onReviewSuccess(result: ReviewImageResult)
    fun onReviewFailed(error: ErrorResponse)
}
