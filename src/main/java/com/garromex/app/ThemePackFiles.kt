/*
 * Turns a theme chosen on the phone into a map from file name to bytes, and can write such a map
 * back out as a zip. read decides between a bare JSON and a pack, and passes packs to unzip, which
 * enforces name, count, duplicate and size rules. prepare then converts slot pictures and renames
 * them after their real kind. write packs any map with no checks.
 */
package com.garromex.app

import android.content.Context
import android.net.Uri
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookLimits
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.PictureKind
import com.garromex.app.companion.ui.theme.ThemePack
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * A theme on the phone: either a bare theme JSON or a whole pack, the theme JSON and its pictures
 * as one zip.
 */
object ThemePackFiles {

    /**
     * Read every file out of the stream, whether it's a bare `theme.json` or a whole pack (detected by
     * the zip magic, not the extension — a renamed pack still opens). Each file is held to its own
     * limit and the total to a ceiling.
     */
    fun read(context: Context, uri: Uri): Map<String, ByteArray> {
        // The whole stream is read under an 80 MB cap before its form is known, so a pack may be
        // far larger than a bare JSON.
        val bytes = LookPictures.read(context, uri, 80 * 1024 * 1024, "theme")
        if (isZip(bytes)) return unzip(bytes)
        // Only non-zip input reaches here, and it is held to 16 KB. It is always keyed as
        // theme.json, whatever its name on the phone.
        LookLimits.checkSize(bytes.size, 16 * 1024, "theme")
        return mapOf("theme.json" to bytes)
    }

    /**
     * Run each slot picture through [LookPictures], then name it after its slot and the kind its
     * bytes turn out to be.
     */
    fun prepare(context: Context, files: Map<String, ByteArray>): Map<String, ByteArray> {
        val normalised = LinkedHashMap<String, ByteArray>(files.size)
        for ((path, raw) in files) {
            val slot = LookSlot.parse(path)
            // Only paths that LookSlot.parse recognises are converted. Other files, such as the
            // JSON, pass through unchanged.
            normalised[path] = if (slot != null) LookPictures.fromBytes(context, raw).bytes else raw
        }
        // A slot picture is renamed to its slot's base plus the extension of the kind it really is;
        // everything else keeps its name.
        val out = LinkedHashMap<String, ByteArray>(normalised.size.coerceAtLeast(16))
        for ((path, raw) in normalised) {
            val slot = LookSlot.parse(path)?.first
            // The kind comes from the converted bytes, not the old name. If PictureKind.of can't
            // tell, the original path is kept.
            val kind = slot?.let { PictureKind.of(raw) }
            out[if (slot != null && kind != null) slot.base + kind.extension else path] = raw
        }
        return out
    }

    /**
     * This is true only when there are at least four bytes and they match the zip signature, so
     * shorter input is never treated as a pack.
     */
    fun isZip(b: ByteArray): Boolean =
        b.size >= 4 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte() && b[2] == 0x03.toByte() && b[3] == 0x04.toByte()

    /**
     * Walk the entries once, copying each to a capped buffer. Entry sizes are only known once they
     * have streamed by, so the bytes are counted while they are read.
     */
    fun unzip(raw: ByteArray): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(raw)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Only the last path segment is kept, so nested files are keyed by their bare
                // name. macOS metadata entries are skipped without error.
                val name = entry.name.substringAfterLast('/')
                val macos = name.startsWith("._") || entry.name.startsWith("__MACOSX/")
                if (!entry.isDirectory && !macos) {
                    if (!ThemePack.allowedName(name)) {
                        // The name is shown back in the error, so it's capped.
                        throw LookImportError("A theme pack can't hold \"{0}\"", name.take(40))
                    }
                    // The checks run in order: name, then count, then duplicate. A seventeenth
                    // valid file therefore fails before any of its bytes are read.
                    if (out.size >= 16) throw LookImportError("That theme pack has too many files")
                    if (out.containsKey(name)) throw LookImportError("That theme pack has \"{0}\" twice", name)

                    // The cap for each file comes from its name, while total counts bytes across
                    // all entries.
                    val cap = ThemePack.maxBytes(name).toLong()
                    val buf = ByteArrayOutputStream()
                    val chunk = ByteArray(64 * 1024)
                    while (true) {
                        val read = zip.read(chunk)
                        if (read < 0) break
                        total += read
                        buf.write(chunk, 0, read)
                        // Counted as they stream: a declared size can't be trusted.
                        if (total > 100L * 1024 * 1024 || buf.size() > cap) {
                            throw LookImportError("That theme file is too big ({0} at most)", LookLimits.mb(if (buf.size() > cap) ThemePack.maxBytes(name) else 100 * 1024 * 1024))
                        }
                    }
                    out[name] = buf.toByteArray()
                }
                entry = zip.nextEntry
            }
        }
        // A zip holding only directories or macOS metadata yields nothing and is rejected.
        if (out.isEmpty()) throw LookImportError("Not a theme file: it isn't JSON")
        return out
    }

    /** Pack the files into one zip. */
    @Throws(IOException::class)
    fun write(files: Map<String, ByteArray>, to: OutputStream) {
        // Entries are written in map order. Closing the ZipOutputStream through use also closes
        // the given stream.
        ZipOutputStream(to).use { zip ->
            for ((path, bytes) in files) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }
}
