package com.garromex.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns

/** Names and paths for ROM uris. */
object RomUris {

    /**
     * Returns null both when no name can be found and when the lookup fails.
     */
    fun displayName(context: Context, uri: Uri): String? {
        // A file uri has no provider to query, so its last path segment serves as the name.
        if (uri.scheme == "file") return uri.lastPathSegment
        return runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A cursor with no display-name column or no rows gives null.
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        }.getOrNull()
    }

    // The name becomes one path component, so it must not be able to carry
    // a separator or be "." or "..".
    fun sanitizeFileName(name: String): String {
        // Example: "a/b.gba" becomes "a_b.gba".
        val clean = name.replace(Regex("[/\\x00]"), "_").trim()
        if (clean.isBlank() || clean == "." || clean == "..") {
            return "imported-${System.currentTimeMillis()}.gba"
        }
        return clean
    }

    /** Storage path of the ROM where it can be worked out, else the uri as text. */
    fun originalPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        if (!DocumentsContract.isDocumentUri(context, uri)) return uri.toString()
        val documentId = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
            ?: return uri.toString()
        if (uri.authority != "com.android.externalstorage.documents") return uri.toString()
        // The limit keeps colons inside the path, e.g. "primary:Roms/a:b.gba" gives
        // "/storage/emulated/0/Roms/a:b.gba".
        val parts = documentId.split(":", limit = 2)
        if (parts.size != 2) return uri.toString()
        val root = if (parts[0] == "primary") "/storage/emulated/0" else "/storage/${parts[0]}"
        return "$root/${parts[1]}"
    }
}
