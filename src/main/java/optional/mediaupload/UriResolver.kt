/*
 * getFilePath chooses by scheme: file or schemeless uris give their own path, and content uris
 * first ask the provider for its DATA column and, when that names no existing file, copy the
 * stream into a new file in the cache folder. resolve is the same call under another name.
 */
package optional.mediaupload

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Turns a file: or content: uri into a file path. A content uri with no file behind it is copied
 * into the cache folder first. Other schemes give null.
 */
internal object UriResolver {

    fun getFilePath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            // A uri without a scheme is taken as a bare path.
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> queryFilePath(context, uri) ?: copyToCache(context, uri)
            else -> null
        }
    }

    fun resolve(context: Context, uri: Uri): String? = getFilePath(context, uri)

    private fun queryFilePath(context: Context, uri: Uri): String? {
        // A null cursor skips the lookup and falls through to null, and so to the copy.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    // A path the provider reports but that does not exist on disk gives null, so
                    // the copy runs instead.
                    return cursor.getString(index)?.takeIf { File(it).exists() }
                }
            }
        return null
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val ext = FileUtil.getFileExtension(context, uri)
        // The known extension keeps the copy's name ending like the source, e.g. picked123.png;
        // with none the name has no extension.
        val file = File.createTempFile("picked", if (ext.isNullOrEmpty()) "" else ".$ext", context.cacheDir)
        // A provider that opens no stream gives null.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }
}
