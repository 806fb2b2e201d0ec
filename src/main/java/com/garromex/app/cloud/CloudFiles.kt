/*
 * Writes a byte array into the shared Downloads folder, using direct file access before Android 10
 * and a MediaStore insert from Android 10 on. The whole body runs inside runCatching, so any
 * thrown error on either path ends as a null result.
 */
package com.garromex.app.cloud

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.garromex.app.RomUris
import java.io.File

object CloudFiles {

    /** Save [bytes] to the public Downloads folder under a sanitized [name].
     *  Before Android 10 a free name is picked by appending " (n)". Returns
     *  the saved file name, or null when the write fails. */
    fun toDownloads(context: Context, name: String, bytes: ByteArray): String? =
        runCatching {
            val safe = RomUris.sanitizeFileName(name)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                var out = File(dir, safe)
                var n = 2
                // The suffix replaces the last extension, for example "game.sav" becomes "game
                // (2).sav", then "game (3).sav". A name without a dot keeps its whole text, as
                // "save (2)".
                while (out.exists()) {
                    val ext = safe.substringAfterLast('.', "")
                    out = File(dir, safe.substringBeforeLast('.') + " ($n)" + (if (ext.isEmpty()) "" else ".$ext"))
                    n++
                }
                out.writeBytes(bytes)
                out.name
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, safe)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                    // The entry stays pending while its bytes are written and is only published
                    // when the flag is cleared below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
                resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
                cv.clear()
                cv.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, cv, null, null)
                safe
            }
        }.getOrNull()
}
