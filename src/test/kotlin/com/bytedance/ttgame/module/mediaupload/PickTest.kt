/*
 * Drives the picking screens the module opens. A test calls accessLocalImage or
 * oneKeyUploadGameImage, builds MediaAccessActivity from the intent the module started, answers
 * that screen's gallery, camera or crop request with shadow results, and then idles the main
 * looper until the listener has answered. Gallery pictures are real PNGs served through a
 * FileProvider content uri, and the camera is a fake system app whose picture is written straight
 * into the uri the screen supplied. Other tests deny rights at the ProxyPermissionActivity prompt,
 * cancel the picker or recreate screens halfway, expecting codes 13, 14 and 7 for refused
 * arguments.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J2 and J5: picking from the gallery or camera, cropped or not, and uploading what was picked. */
@RunWith(RobolectricTestRunner::class)
class PickTest : HostTestBase() {

    /** A picture the gallery offers, as a content uri. */
    private fun galleryPicture(width: Int, height: Int): Uri {
        // Saved in the app's external Pictures folder, which the provider must cover or
        // getUriForFile throws.
        val file = png(width, height, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!)
        // The authority is the package name plus .mediafileprovider.
        return FileProvider.getUriForFile(app, "${app.packageName}.mediafileprovider", file)
    }

    /** The picking screen the module opened; it has asked the gallery or camera already. */
    private fun pickingScreen(): Activity =
        Robolectric.buildActivity(MediaAccessActivity::class.java, nextStarted()).setup().get()

    /** The player picks uri in the gallery; then the crop screen crops it, where asked to. */
    private fun pick(screen: Activity, uri: Uri?, resultCode: Int = Activity.RESULT_OK, crop: Boolean = false) {
        // The screen has already asked the gallery, so the next started-for-result intent must be
        // the open-document request.
        val gallery = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.action)
        // Answers the gallery with the picked uri; a null uri with RESULT_CANCELED plays a
        // cancelled pick.
        shadowOf(screen).receiveResult(gallery, resultCode, Intent().setData(uri))
        if (crop) {
            val cropping = shadowOf(screen).nextStartedActivityForResult.intent
            // Runs the real crop screen on the screen's own crop intent, so its actual result code
            // is what goes back.
            val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, cropping).setup().get()
            // Only the crop screen's result code is passed back, with no data intent.
            shadowOf(screen).receiveResult(cropping, shadowOf(cropScreen).resultCode, null)
        }
    }

    /**
     * Returns at once; callers then drive the screens and wait on done.
     */
    private fun access(sourceType: Int, needCrop: Boolean, map: Map<String, String> = emptyMap()): AccessResult {
        val result = AccessResult()
        service.accessLocalImage(activity, sourceType, needCrop, map, result)
        return result
    }

    @Test
    fun picksFromTheGallery() {
        grantStorage()
        // sourceType 1 makes the screen open the gallery, as pick() checks.
        val result = access(1, false)
        pick(pickingScreen(), galleryPicture(40, 30))
        awaitMain { result.done }
        assertEquals(40, result.success?.width)
        assertEquals(30, result.success?.height)
        // The path points at a decodable file of the picked width.
        assertEquals(40, BitmapFactory.decodeFile(result.success!!.path).width)
    }

    @Test
    fun cropsToTheAspect() {
        grantStorage()
        // A 16:9 crop of a 320x240 picture keeps the width 320 and gives height 320 * 9 / 16 =
        // 180.
        val result = access(1, true, mapOf("aspect_x" to "16", "aspect_y" to "9"))
        pick(pickingScreen(), galleryPicture(320, 240), crop = true)
        awaitMain { result.done }
        assertEquals(320, result.success?.width)
        assertEquals(180, result.success?.height)
    }

    /** The device has a system camera app, and the player has granted all the rights. */
    private fun installCamera() {
        shadowOf(app).grantPermissions(READ_STORAGE, WRITE_STORAGE, CAMERA)
        // A capture handler flagged as a system app, registered for ACTION_IMAGE_CAPTURE so the
        // screen's capture intent resolves.
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "camera.app"
                name = "camera.app.Capture"
                applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    /** The camera app the screen opened takes picture into the screen's output uri; gives the camera's intent. */
    private fun shoot(screen: Activity, picture: File): Intent {
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        // The screen passes its own output uri in EXTRA_OUTPUT, and the fake camera writes the
        // picture there.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(picture.readBytes()) }
        return capture
    }

    @Test
    fun takesAPhoto() {
        installCamera()
        // sourceType 2 makes the screen start the camera, as shoot() reads its capture intent.
        val result = access(2, false)
        val screen = pickingScreen()
        val capture = shoot(screen, png(50, 20))
        // The camera answers OK with no data, so the picture can only come from the output uri.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)
        awaitMain { result.done }
        assertEquals(50, result.success?.width)
        assertEquals(20, result.success?.height)
    }

    @Test
    fun refusesBadArguments() {
        grantStorage()
        // sourceType 3 and a non-numeric aspect_x are both refused with 7.
        assertEquals(7, access(3, false).error?.code)
        assertEquals(7, access(1, true, mapOf("aspect_x" to "wide")).error?.code)
    }

    private fun deniedAtThePrompt(sourceType: Int, vararg results: Int, recreated: Boolean = false): Int? {
        val result = access(sourceType, false)
        // Builds the permission screen the module started from the game's activity.
        val prompt = Robolectric.buildActivity(ProxyPermissionActivity::class.java, nextStarted()).setup()
        // Recreating before the answer checks that the new instance still routes it to the
        // listener.
        if (recreated) prompt.recreate()
        // Request code 600 with the first results.size names out of read, write and camera, so two
        // results name the two storage rights.
        prompt.get().onRequestPermissionsResult(600, arrayOf(READ_STORAGE, WRITE_STORAGE, CAMERA).copyOf(results.size).requireNoNulls(), results)
        awaitMain { result.done }
        return result.error?.code
    }

    @Test
    fun permissionsDenied() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // Each case denies at least one right, and each ends in 13, also after the prompt was
        // recreated.
        assertEquals(13, deniedAtThePrompt(1, granted, denied))
        assertEquals(13, deniedAtThePrompt(2, granted, granted, denied))
        assertEquals(13, deniedAtThePrompt(1, denied, denied, recreated = true))
    }

    @Test
    fun keepsThePickWhenTheScreenIsRecreated() {
        grantStorage()
        val picked = access(1, false)
        // Keeps the controller so recreate() can replace the screen, and get() reaches the new
        // instance.
        val galleryScreen = Robolectric.buildActivity(MediaAccessActivity::class.java, nextStarted()).setup()
        val gallery = shadowOf(galleryScreen.get()).nextStartedActivityForResult.intent
        // Recreated after asking the gallery and before its answer, so the answer reaches a fresh
        // instance.
        galleryScreen.recreate()
        shadowOf(galleryScreen.get()).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(galleryPicture(40, 30)))
        awaitMain { picked.done }
        assertEquals(40, picked.success?.width)

        installCamera()
        val photo = access(2, true, mapOf("aspect_x" to "16", "aspect_y" to "9"))
        val cameraScreen = Robolectric.buildActivity(MediaAccessActivity::class.java, nextStarted()).setup()
        val capture = shoot(cameraScreen.get(), png(320, 240))
        // Recreated between the photo and its answer, and again at the next recreate between crop
        // request and crop result.
        cameraScreen.recreate()
        shadowOf(cameraScreen.get()).receiveResult(capture, Activity.RESULT_OK, null)
        val cropping = shadowOf(cameraScreen.get()).nextStartedActivityForResult.intent
        val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, cropping).setup().get()
        // The crop result arrives at an instance that did not start the crop.
        cameraScreen.recreate()
        shadowOf(cameraScreen.get()).receiveResult(cropping, shadowOf(cropScreen).resultCode, null)
        awaitMain { photo.done }
        assertEquals(320, photo.success?.width)
        assertEquals(180, photo.success?.height)
    }

    @Test
    fun pickerCancelled() {
        grantStorage()
        val result = access(1, false)
        // A cancelled picker with no uri should end in code 14.
        pick(pickingScreen(), null, Activity.RESULT_CANCELED)
        awaitMain { result.done }
        assertEquals(14, result.error?.code)
    }

    @Test
    fun picksAndUploads() {
        grantStorage()
        val result = UploadResult()
        // Gallery pick then upload with review under token-1, which the service accepts, so
        // reviewResult is true.
        service.oneKeyUploadGameImage(activity, 1, false, mutableMapOf("image_token" to "token-1"), result)
        pick(pickingScreen(), galleryPicture(40, 30))
        awaitMain { result.done }
        assertEquals(true, result.success?.reviewResult)

        val noToken = UploadResult()
        service.oneKeyUploadGameImage(activity, 1, false, mutableMapOf(), noToken)
        // With no image_token the call is refused with 7 at once, before any screen is driven.
        assertEquals(7, noToken.error?.code)
    }
}
