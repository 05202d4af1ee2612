package optional.mediaupload

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * The checks uploadGameImage runs on a picture, and the picked file's path and extension.
 */
internal object FileUtil {

    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile

    /**
     * The format read from the file's own first bytes: png, jpg, gif, webp or bmp, and "" when it
     * is none of them.
     */
    fun getImageFileExt(path: String): String {
        val head = ByteArray(12)
        val read = File(path).inputStream().use { it.read(head) }
        fun startsWith(vararg bytes: Int, at: Int = 0) =
            read >= at + bytes.size && bytes.indices.all { head[at + it] == bytes[it].toByte() }
        return when {
            startsWith(0x89, 0x50, 0x4E, 0x47) -> "png"
            startsWith(0xFF, 0xD8, 0xFF) -> "jpg"
            startsWith(0x47, 0x49, 0x46, 0x38) -> "gif"
            startsWith(0x52, 0x49, 0x46, 0x46) && startsWith(0x57, 0x45, 0x42, 0x50, at = 8) -> "webp"
            startsWith(0x42, 0x4D) -> "bmp"
            else -> ""
        }
    }

    /**
     * Long side over short side, from the picture's bounds; 0 when they can't be read.
     */
    fun getImageRatio(path: String): Double {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val shortSide = min(options.outWidth, options.outHeight)
        if (shortSide <= 0) {
            return 0.0
        }
        return max(options.outWidth, options.outHeight).toDouble() / shortSide
    }

    /** In bytes, the unit of max_image_volumn. */
    fun getFileSize(file: File): Long = file.length()

    fun getFilePath(context: Context, uri: Uri): String? = UriResolver.getFilePath(context, uri)

    /**
     * The extension of the content resolver's mime type, else the one in the uri's path.
     */
    fun getFileExtension(context: Context, uri: Uri): String? {
        val fromType = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        return fromType ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).takeIf { it.isNotEmpty() }
    }
}
