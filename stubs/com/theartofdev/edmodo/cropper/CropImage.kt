/*
 * The builder only stores each option as an extra in one intent, which start sends with request
 * code 203.
 */
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

/**
 * Stand-in for the image cropper library, which is not served: CropImage.activity(uri) builds the
 * request, and start() opens CropImageActivity for request code 203.
 */
object CropImage {

    @JvmStatic
    fun activity(uri: Uri): ActivityBuilder = ActivityBuilder(uri)

    class ActivityBuilder(private val source: Uri) {
        private val intent = Intent().putExtra(CropImageActivity.EXTRA_SOURCE, source)

        fun setOutputUri(uri: Uri) = apply { intent.putExtra(CropImageActivity.EXTRA_OUTPUT, uri) }

        fun setBackgroundColor(color: Int) = apply { intent.putExtra(CropImageActivity.EXTRA_BACKGROUND, color) }

        fun setAspectRatio(aspectX: Int, aspectY: Int) = apply {
            intent.putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectX)
            intent.putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectY)
        }

        fun setOutputCompressFormat(format: Bitmap.CompressFormat) =
            apply { intent.putExtra(CropImageActivity.EXTRA_FORMAT, format.name) }

        fun start(activity: Activity) {
            intent.setClass(activity, CropImageActivity::class.java)
            activity.startActivityForResult(intent, 203)
        }
    }
}
