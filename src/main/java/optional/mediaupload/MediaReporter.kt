/*
 * Builds an AccessImageResult for a local image file and sends upload status and image statistics
 * through the IMainInternalService that ModuleManager provides. The public reportImageStats and
 * reportImagesStats only delegate to the private send methods.
 */
package optional.mediaupload

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import java.io.File
import org.json.JSONObject

internal object MediaReporter {

    fun buildImageResult(context: Context, localPath: String?): AccessImageResult? {
        // A null path gives a null result and nothing is read.
        if (null == localPath) {
            return null
        }

        val file = File(localPath)

        //读取图片信息
        val bitmapOptions = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // bitmap, so the image's pixels are never loaded.
        bitmapOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(localPath, bitmapOptions)

        //构造图片Url
        val uri = Uri.fromFile(file)
        val filePath = FileUtil.getFilePath(
            context, uri
        )
        val fileExtension =
            MimeTypeMap.getFileExtensionFromUrl(uri.toString()) //取出拓展名

        // Width and height come from the bounds-only decode above; file.length() returns 0 when
        // the file does not exist.
        return AccessImageResult(
            0,
            "",
            uri.toString(),
            localPath,
            bitmapOptions.outWidth,
            bitmapOptions.outHeight,
            filePath,
            fileExtension,
            file.length()
        )
    }

    /**
     * Failures are also passed to ErrorReporter; the log always carries all three fields, e.g.
     * success=false, errorCode=3, msg="m" logs {"status":0,"error_code":3,"error_msg":"m"}.
     */
    fun sendStatus(event : String, success: Boolean, errorCode: Int, msg: String) {
        if (!success) {
            ErrorReporter.report(errorCode, msg)
        }

        val params = JSONObject()
        params.put("status", if (success) 1 else 0)
        params.put("error_code", errorCode)
        params.put("error_msg", msg)
        sendLog(event, params)
    }

    fun sendLog(event: String, param: JSONObject) {
        // When ModuleManager returns no IMainInternalService, the log is skipped without error.
        ModuleManager.getService(IMainInternalService::class.java)?.sendLog(event, param)
    }

    private fun sendImageStats(event : String, imageUuid: String, taskId: String?, imageWidth: Int?, imageHeight: Int?) {
        val params = mutableMapOf<String, Any>()
        params["image_uuid"] = imageUuid
        // Null arguments become "" or 0, so every map value is non-null.
        params["task_id"] = taskId ?: ""
        params["image_width"] = imageWidth ?: 0
        params["image_height"] = imageHeight ?: 0
        ModuleManager.getService(IMainInternalService::class.java)!!.sendItfStatistics(event, params)
    }

    private fun sendImagesStats(event : String, imageUuids: Array<out String>?, taskId: String?, imageWidth: Int?, imageHeight: Int?) {
        val params = mutableMapOf<String, Any>()
        // A null array leaves the image_uuids key out entirely, while the other keys fall back to
        // defaults.
        imageUuids?.let {
            params["image_uuids"] = it
        }
        params["task_id"] = taskId ?: ""
        params["image_width"] = imageWidth ?: 0
        params["image_height"] = imageHeight ?: 0
        ModuleManager.getService(IMainInternalService::class.java)!!.sendItfStatistics(event, params)
    }

    fun reportImageStats(event : String, imageUuid: String, taskId: String?, imageWidth: Int?, imageHeight: Int?) {
        sendImageStats(event, imageUuid, taskId, imageWidth, imageHeight)
    }

    fun reportImagesStats(event : String, imageUuids: Array<out String>?, taskId: String?, imageWidth: Int?, imageHeight: Int?) {
        sendImagesStats(event, imageUuids, taskId, imageWidth, imageHeight)
    }
}
