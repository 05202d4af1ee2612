package com.bytedance.ttgame.module.mediaupload

import android.content.pm.PackageManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J3 and J4: uploadGameImage with and without review, and where it stops. */
@RunWith(RobolectricTestRunner::class)
class UploadTest : HostTestBase() {

    @Test
    fun uploadsWithReview() {
        val file = png(64, 48)
        val result = upload(file, token = "token-1")
        val success = result.success!!
        assertEquals(true, success.reviewResult)
        assertEquals(file.path, success.imagePath)
        assertEquals(64, success.imageResult?.width)
        assertEquals(48, success.imageResult?.height)
        assertEquals(100L, result.progress.last())
        // Exactly one file reached storage, and its bytes match the picture byte for byte.
        assertArrayEquals(file.readBytes(), server.stored(server.storedUris().single()))
    }

    @Test
    fun uploadsWithoutReview() {
        val success = upload().success!!
        assertTrue(success.uri!!.isNotEmpty())
        assertEquals("https://${server.storageHost}/${success.uri}~origin.image", success.cdnUrl)
    }

    private fun refusal(map: MutableMap<String, String>): Int? {
        val result = UploadResult()
        service.uploadGameImage(activity, map, result)
        awaitMain { result.done }
        return result.error?.code
    }

    @Test
    fun refusesMissingArguments() {
        grantStorage()
        val path = png(10, 10).path
        assertEquals(7, refusal(mutableMapOf("image_token" to "t")))
        assertEquals(7, refusal(mutableMapOf("file_path" to path)))
        assertEquals(7, refusal(mutableMapOf("file_path" to path, "need_review" to "FALSE", "server_id" to "s1")))
        setting("gsdk.unique_id", "")
        assertEquals(8, refusal(mutableMapOf("file_path" to path, "image_token" to "t")))
    }

    @Test
    fun storagePermissionDeniedAtThePrompt() {
        val result = UploadResult()
        service.uploadGameImage(activity, mutableMapOf("file_path" to png(10, 10).path, "image_token" to "t"), result)
        // The call first opens ProxyPermissionActivity; the test builds it from that intent and
        // answers request 600 with both storage permissions denied, which ends in 13.
        val prompt = Robolectric.buildActivity(ProxyPermissionActivity::class.java, nextStarted()).setup().get()
        val denied = PackageManager.PERMISSION_DENIED
        prompt.onRequestPermissionsResult(600, arrayOf(READ_STORAGE, WRITE_STORAGE), intArrayOf(denied, denied))
        awaitMain { result.done }
        assertEquals(13, result.error?.code)
    }

    @Test
    fun refusalsOfTheService() {
        assertEquals(3, upload(token = " ").error?.code)
        // A TTL of -1 gives every upload token an expiry before now, so storage answers 401 and
        // the call ends in 4.
        setting("imageservice.token_ttl_ms", "-1")
        assertEquals(4, upload().error?.code)
        setting("imageservice.role_quota", "0")
        assertEquals(16, upload().error?.code)
        setting("imageservice.app_id", "999")
        assertEquals(15, upload().error?.code)
    }

    @Test
    fun picturesThatAreNotTaken() {
        assertEquals(9, upload(File(app.cacheDir, "missing.png")).error?.code)
        val text = File(app.cacheDir, "note.png").apply { writeText("not a picture") }
        assertEquals(10, upload(text).error?.code)
        assertEquals(11, upload(png(300, 100)).error?.code)
        setting("imageservice.max_image_bytes", "10")
        assertEquals(2, upload(png(10, 10)).error?.code)
        assertTrue(server.storedUris().isEmpty())
    }

    @Test
    fun ratioLimitWithoutOneFromTheService() {
        val wide = png(190, 100)
        for (ratio in listOf("", "wide:1")) {
            setting("imageservice.image_ratio", ratio)
            assertEquals(11, upload(wide, token = "token-1").error?.code)
            assertTrue(upload(wide).success!!.uri!!.isNotEmpty())
        }
    }
}
