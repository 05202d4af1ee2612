/*
 * Gives each Robolectric test a running local image service, a started module manager, a game
 * Activity and the IMediaUploadService, and puts back every system property it changed once the
 * test ends. setting() saves a property's first value before overwriting it, and stop() restores
 * or clears each saved one. Tests start a module call and then call awaitMain, which idles the
 * main looper until a recorder such as UploadResult or AccessResult reports done. startHost can
 * run again in the middle of a test to rebuild the host after a setting changes.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.content.FileProvider
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import imageservice.ImageServiceStub
import java.io.File
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the image-service stand-in and the host stand-in before each test, and
 * plays the game: an Activity, settings, files and the main looper.
 */
abstract class HostTestBase {

    protected lateinit var app: Application
    protected lateinit var activity: Activity
    protected lateinit var service: IMediaUploadService
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    protected val server = ImageServiceStub()
    /**
     * Name to value before the first setting() call; null means the property was unset.
     */
    private val savedSettings = mutableMapOf<String, String?>()

    @Before
    fun setUp() {
        server.start()
        // Through setting(), so stop() puts back the value from before the test.
        setting("gsdk.server_url", server.baseUrl)
        app = RuntimeEnvironment.getApplication()
        // FileProvider keeps its roots for the process; each test here has new folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Runs after the server is up and its address is set.
        startHost()
    }

    /** The host's start, and the game's activity. */
    protected fun startHost() {
        ModuleManager.start(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The !! fails the test at once when no module serves the interface.
        service = ModuleManager.getService(IMediaUploadService::class.java)!!
    }

    @After
    fun stop() {
        server.close()
        // Each name appears once, since setting() saves only the first value, so the order of
        // restoring does not matter.
        savedSettings.forEach { (name, value) ->
            if (value == null) System.clearProperty(name) else System.setProperty(name, value)
        }
    }

    protected fun setting(name: String, value: String) {
        // Only the first call per name saves, so two calls in one test still restore the value
        // from before the test.
        if (!savedSettings.containsKey(name)) savedSettings[name] = System.getProperty(name)
        System.setProperty(name, value)
    }

    protected fun grantStorage() {
        // Rights granted on the application's shadow; tests that check the permission prompt leave
        // this out.
        shadowOf(app).grantPermissions(READ_STORAGE, WRITE_STORAGE)
    }

    /** A real PNG file of this size. */
    protected fun png(width: Int, height: Int, dir: File = app.cacheDir): File {
        // createTempFile gives each call its own name, e.g. game123.png, so several pictures can
        // share a folder.
        val file = File.createTempFile("game", ".png", dir)
        // A real ARGB_8888 bitmap of the given size, compressed as PNG, so decoders read the true
        // width and height from the file.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Runs the main looper until done() holds. */
    protected fun awaitMain(done: () -> Boolean) {
        // Twenty seconds by the wall clock; past that the test fails with "timed out" instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out")
            // Runs every task queued on the main looper, then sleeps briefly so worker threads can
            // post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Uploads a picture through the module, with review when a token is given; its result. */
    protected fun upload(file: File = png(64, 48), token: String? = null): UploadResult {
        grantStorage()
        val map = mutableMapOf("file_path" to file.path)
        // Without a token the map asks for no review, with the fixed ids s1 and r1; with a token
        // the upload goes through review.
        if (token == null) map.putAll(mapOf("need_review" to "false", "server_id" to "s1", "role_id" to "r1"))
        else map["image_token"] = token
        val result = UploadResult()
        service.uploadGameImage(activity, map, result)
        // Waits in place, so the caller always gets a finished result with success or error set.
        awaitMain { result.done }
        return result
    }

    /** The activity the module started from the game's activity. */
    protected fun nextStarted(from: Activity = activity): Intent? = shadowOf(from).nextStartedActivity

    /**
     * Records what the upload listener receives; progress keeps every reported percent in order.
     */
    class UploadResult : UploadImgCallback {
        var success: UploadImageResult? = null
        var error: ErrorResponse? = null
        val progress = mutableListOf<Long>()
        /**
         * True once either outcome has arrived, and it stays true after that.
         */
        val done get() = success != null || error != null

        override fun onUploadSuccess(result: UploadImageResult, extra: String?) { success = result }
        override fun onUploadFailed(error: ErrorResponse, extra: String?) { this.error = error }
        override fun onUploading(progress: Long, extra: String?) { this.progress.add(progress) }
    }

    /**
     * The same recording for accessLocalImage's listener, without progress.
     */
    class AccessResult : AccessImgCallback {
        var success: AccessImageResult? = null
        var error: ErrorResponse? = null
        val done get() = success != null || error != null

        override fun onAccessSuccess(result: AccessImageResult) { success = result }
        override fun onAccessFailed(error: ErrorResponse) { this.error = error }
    }

    /**
     * Permission names as constants, so tests can grant them and name them in prompt results.
     */
    companion object {
        const val READ_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        const val CAMERA = android.Manifest.permission.CAMERA
    }
}
