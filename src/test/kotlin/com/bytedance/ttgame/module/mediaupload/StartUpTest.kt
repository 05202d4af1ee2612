/*
 * Robolectric tests of what the module does once the host starts: it registers its bridge with the
 * RN service, refuses image picking on an emulator, and uploads from a white-listed folder without
 * a permission prompt. Device state and the settings file are set before startHost.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.rn.api.RNService
import java.io.File
import optional.mediaupload.RNBridgeApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** J1: the host's start runs the module's onInit. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest : HostTestBase() {

    @Test
    fun registersTheBridgeInTheMainProcess() {
        val registered = (ModuleManager.getService(IRNService::class.java) as RNService).registered
        assertEquals(1, registered.size)
        assertTrue(registered[0] is RNBridgeApi)
    }

    @Test
    fun emulatorCheckRefusesPicking() {
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/dev-keys")
        startHost()
        val result = AccessResult()
        service.accessLocalImage(activity, 1, false, emptyMap(), result)
        assertEquals(100, result.error?.code)
    }

    @Test
    fun whiteListedFolderNeedsNoPermission() {
        val folder = File(app.filesDir, "game-shots").apply { mkdirs() }
        val settings = File(app.cacheDir, "settings.json")
        settings.writeText("""{"gsdk_media_upload": {"path_white_list": ["${folder.absolutePath}"]}}""")
        setting("gsdk.settings_file", settings.absolutePath)
        startHost()
        val file = png(64, 64, folder)
        val result = UploadResult()
        service.uploadGameImage(activity, mutableMapOf("file_path" to file.path, "image_token" to "t1"), result)
        awaitMain { result.done }
        assertNull(nextStarted())
        assertEquals(true, result.success?.reviewResult)
    }
}
