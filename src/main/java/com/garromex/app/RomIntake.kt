package com.garromex.app

import android.content.Context
import android.net.Uri
import com.garromex.app.companion.ui.RomPatchFlow
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** Taking picked files in: bounded copies, and telling the app's own files from the user's. */
object RomIntake {
    /**
     * Copies [input] into [output], refusing (as a patch too big) once more
     * than [max] bytes have come. Returns the bytes copied.
     */
    fun copyCapped(input: InputStream, output: OutputStream, max: Long): Long {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > max) throw RomPatchFlow.Refused(RomPatchFlow.messageFor(BpsPatch.Reason.TOO_BIG))
            output.write(buf, 0, n)
        }
        return total
    }

    /**
     * Whether [uri] is one of the app's own files: shared through one of its
     * own providers, or a file path inside its storage.
     */
    fun isOwn(context: Context, uri: Uri): Boolean {
        if (uri.scheme == "content") return uri.authority?.startsWith("${context.packageName}.") == true
        if (uri.scheme != "file") return false
        val path = uri.path?.let { File(it).absoluteFile } ?: return false
        val roots = listOfNotNull(context.filesDir, context.cacheDir, runCatching { AppStorage.root(context) }.getOrNull())
        return roots.any { root -> path.path == root.absolutePath || path.path.startsWith(root.absolutePath + "/") }
    }
}
