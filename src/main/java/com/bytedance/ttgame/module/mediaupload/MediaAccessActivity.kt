/*
 * Picks an image from the gallery or the camera, can crop it, and reports the result to a caller
 * through a ResultReceiver before it finishes. onCreate reads the extras and starts one picker.
 * Every result then returns to onActivityResult, which either starts cropping (the activity stays
 * open for that result) or sends a bundle and finishes. outputUri and filePath are shared between
 * launchCamera, createImageFile, startCrop and onActivityResult, and they are saved across
 * recreation. Success is shown only by a "file_path" key in the bundle; failure and cancel send an
 * empty bundle.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ResultReceiver
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_PHOTO_ALBUM
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_SELECT
import com.theartofdev.edmodo.cropper.CropImage
import optional.mediaupload.FileUtil
import optional.mediaupload.MediaReporter
import optional.mediaupload.UriResolver
import java.io.File
import java.io.IOException
import kotlin.random.Random
import timber.log.Timber

class MediaAccessActivity : Activity() {
    /**
     * Comes from the "result_receiver" extra. Each send uses !!, so a caller that leaves it out
     * gets a crash on the first send.
     */
    private var resultReceiver: ResultReceiver? = null
    /**
     * When true, camera and gallery results go through startCrop before any path is reported.
     */
    private var needCrop: Boolean = true
    /**
     * For the camera, this is the Uri of the file the camera app writes to. For the gallery, it is
     * the picked document's Uri.
     */
    private var outputUri: Uri? = null
    /**
     * The absolute path that is reported. createImageFile sets it, or UriResolver sets it for
     * gallery picks that are not cropped.
     */
    private var filePath: String? = null
    /**
     * Aspect ratio for the cropper. Both default to 1, so without extras the crop is square.
     */
    private var aspectX: Int? = null
    private var aspectY: Int? = null
    /**
     * Built when the activity is constructed from the app package name plus ".mediafileprovider".
     * It must match a declared FileProvider, and IMainInternalService must already be registered.
     */
    private val authority: String =
            "${ModuleManager.getService(IMainInternalService::class.java)!!.getAppContext().packageName}.mediafileprovider"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launch the picker only on first creation. On recreation the picker is already running,
        // so only the saved state is restored; launching again would open a second picker.
        if (savedInstanceState == null) {
            resultReceiver = intent.getParcelableExtra("result_receiver")
            needCrop = intent.getBooleanExtra("need_crop", true)
            aspectX = intent.getIntExtra("aspect_x", 1)
            aspectY = intent.getIntExtra("aspect_y", 1)
            // A source_type that matches neither constant launches nothing and sends no result.
            when (intent.getIntExtra("source_type", MEDIA_TYPE_PHOTO_ALBUM)) {
                MEDIA_TYPE_PHOTO_ALBUM -> launchGallery()
                MEDIA_TYPE_CAMERA -> launchCamera()
            }
        } else {
            resultReceiver = savedInstanceState.getParcelable("result_receiver")
            needCrop = savedInstanceState.getBoolean("need_crop", true)
            aspectX = savedInstanceState.getInt("aspect_x", 1)
            aspectY = savedInstanceState.getInt("aspect_y", 1)
            // These two are restored because the camera result may arrive after recreation and
            // still needs the target Uri and path.
            outputUri = savedInstanceState.getParcelable("output_uri")
            filePath = savedInstanceState.getString("file_path")
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("result_receiver", resultReceiver)
        outState.putBoolean("need_crop", needCrop)
        // A null aspect is saved as 1, the same as the read defaults.
        outState.putInt("aspect_x", aspectX ?: 1)
        outState.putInt("aspect_y", aspectY ?: 1)
        outState.putParcelable("output_uri", outputUri)
        outState.putString("file_path", filePath)
    }

    /**
     * Every branch except the two crop starts ends at the shared send below. The request code is
     * passed through unchanged, so the receiver can tell camera, gallery and 203 results apart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bundle = Bundle()
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Reports filePath as it stands, which is the last path stored by
                    // createImageFile, such as the crop output file created in startCrop.
                    203 -> {
                        bundle.putString("file_path", filePath)
                    }
                    REQUEST_CODE_CAMERA -> {
                        MediaReporter.sendStatus("upload_pic_click_phone_shoot", true, 0, "")
                        if (needCrop) {
                            // The return skips the send and finish, so the receiver hears nothing
                            // until the crop result comes back.
                            startCrop(outputUri!!)
                            return
                        } else {
                            bundle.putString("file_path", filePath)
                        }
                    }
                    REQUEST_CODE_SELECT -> {
                        MediaReporter.sendStatus("upload_pic_click_phone_photo_lib", true, 0, "")
                        // If the intent or its Uri is null, return@apply leaves only this block,
                        // and an empty bundle is still sent below.
                        data?.apply {
                            this.data?.also {
                                outputUri = it
                            } ?: return@apply
                            if (needCrop) {
                                startCrop(outputUri!!)
                                return
                            } else {
                                // If the Uri cannot be resolved to a path, filePath is null and
                                // the bundle stays empty.
                                filePath = UriResolver.getFilePath(this@MediaAccessActivity, outputUri!!)
                                filePath?.also {
                                    bundle.putString("file_path", filePath)
                                }
                            }
                        }
                    }
                }
            }
            // Only status is reported here. The empty bundle is still sent below.
            Activity.RESULT_CANCELED -> {
                when (requestCode) {
                    REQUEST_CODE_CAMERA -> {
                        MediaReporter.sendStatus("upload_pic_click_phone_shoot", false, 14, resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                    }
                    REQUEST_CODE_SELECT -> {
                        MediaReporter.sendStatus("upload_pic_click_phone_photo_lib", false, 14, resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                    }
                }
            }
        }
        // Any other result code, such as a failed crop, also arrives here with an empty bundle.
        resultReceiver!!.send(requestCode, bundle)
        finish()
    }

    private fun launchGallery() {
        // ACTION_OPEN_DOCUMENT is used from KitKat on, and ACTION_GET_CONTENT before it. Both are
        // filtered to image MIME types.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Intent(Intent.ACTION_OPEN_DOCUMENT) else Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        try {
            startActivityForResult(intent, REQUEST_CODE_SELECT)
        } catch (e: Exception) {
            Timber.tag("{gsdk_mediaupload}").w(e.localizedMessage)
            resultReceiver!!.send(REQUEST_CODE_SELECT, Bundle())
            finish()
        }

    }

    /**
     * Prepares a camera intent that writes to a fresh file. Each failure path sends an empty
     * result under REQUEST_CODE_CAMERA and finishes.
     */
    private fun launchCamera() {
        var file: File?
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // prefer the first pre-installed camera app
        val candidates = packageManager.queryIntentActivities(intent, 0)
        // Picks the first match whose app has FLAG_SYSTEM. If none matches, the intent stays
        // implicit and the system chooses the app.
        val sysCamera = candidates.find { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }
        sysCamera?.also {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            intent.component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
        }
        try {
            // createImageFile also stores the path in filePath, which the non-crop camera result
            // returns.
            file = createImageFile("jpg")
        } catch (e: IOException) {
            Timber.tag("{gsdk_mediaupload}").w(e.localizedMessage)
            resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
            finish()
            return
        }

        if (file == null) {
            Timber.tag("{gsdk_mediaupload}").w("file create fail")
            resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(this, authority, file)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            outputUri = Uri.fromFile(file)
        }
        // EXTRA_OUTPUT makes the camera save the full image into outputUri instead of returning
        // only a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        } else {
            Timber.tag("{gsdk_mediaupload}").w("no activity found for camera")
            resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
            finish()
        }
    }

    /**
     * Creates a destination file whose extension follows the source, for example "png", or "jpg"
     * when the source has none. It then starts the cropper with the aspect ratio and PNG output.
     */
    private fun startCrop(uri: Uri) {
        var type = FileUtil.getFileExtension(this, uri)
        type = if (type.isNullOrEmpty()) {
            "jpg"
        } else {
            type
        }
        var file: File?
        try {
            file = createImageFile(type)
        } catch (e: IOException) {
            Timber.tag("{gsdk_mediaupload}").w(e.localizedMessage)
            // If no file can be made, the uncropped source's path is reported under 203 instead.
            sendResult(203, uri)
            finish()
            return
        }

        if (file == null) {
            Timber.tag("{gsdk_mediaupload}").w("file create fail")
            sendResult(203, uri)
            finish()
            return
        }
        // This local value shadows the field, so the field outputUri keeps the source Uri.
        val outputUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FileProvider.getUriForFile(this, authority, file)
        } else {
            Uri.fromFile(file)
        }
        CropImage.activity(uri).setOutputUri(outputUri).setBackgroundColor(Color.argb(0,0,0,0))
                .setAspectRatio(aspectX?:1,aspectY?:1).setOutputCompressFormat(Bitmap.CompressFormat.PNG).start(this)
    }

    /**
     * The prefix joins current millis and a random number from 0 to 9998, for example 12345 and 42
     * give "1234542". createTempFile adds its own unique part and the ".type" suffix.
     */
    private fun createImageFile(type: String): File? {
        // Create an image file name
        val randomString = "${System.currentTimeMillis()}${Random.nextInt(9999)}"
        // If this returns null, createTempFile falls back to the system temp directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File.createTempFile(randomString, ".$type", storageDir)
        // remember the path for the result
        filePath = file.absolutePath
        return file
    }

    /**
     * Does not finish the activity; each caller does that itself. If the Uri does not resolve, the
     * bundle is empty.
     */
    private fun sendResult(requestCode: Int, uri: Uri) {
        val bundle = Bundle()
        val imagePath: String? = UriResolver.getFilePath(this, uri)
        imagePath?.apply {
            bundle.putString("file_path", imagePath)
        }
        resultReceiver!!.send(requestCode, bundle)
    }
}
