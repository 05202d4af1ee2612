/*
 * Unlike the library's crop screen, which lets the user choose the area, onCreate crops at once:
 * for 190 by 100 at 2:1, 1.9 is not above 2, so height becomes 95 and top 2.
 */
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import kotlin.math.roundToInt

/**
 * Stand-in for the image cropper library's crop screen: crops the picture centred to the aspect
 * ratio, writes it to the output uri in the given format and returns RESULT_OK; RESULT_CANCELED
 * when the picture can't be read.
 */
class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = contentResolver.openInputStream(intent.getParcelableExtra(EXTRA_SOURCE, Uri::class.java)!!)
            ?.use { BitmapFactory.decodeStream(it) }
        if (source == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val ratio = intent.getIntExtra(EXTRA_ASPECT_X, 1).toDouble() / intent.getIntExtra(EXTRA_ASPECT_Y, 1)
        var width = source.width
        var height = source.height
        if (width.toDouble() / height > ratio) {
            width = (height * ratio).roundToInt()
        } else {
            height = (width / ratio).roundToInt()
        }
        val left = (source.width - width) / 2
        val top = (source.height - height) / 2
        val cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(cropped)
        canvas.drawColor(intent.getIntExtra(EXTRA_BACKGROUND, 0))
        canvas.drawBitmap(source, Rect(left, top, left + width, top + height), Rect(0, 0, width, height), null)
        val format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(EXTRA_FORMAT) ?: "PNG")
        contentResolver.openOutputStream(intent.getParcelableExtra(EXTRA_OUTPUT, Uri::class.java)!!)
            ?.use { cropped.compress(format, 100, it) }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_SOURCE = "crop_source"
        const val EXTRA_OUTPUT = "crop_output"
        const val EXTRA_BACKGROUND = "crop_background"
        const val EXTRA_ASPECT_X = "crop_aspect_x"
        const val EXTRA_ASPECT_Y = "crop_aspect_y"
        const val EXTRA_FORMAT = "crop_format"
    }
}
