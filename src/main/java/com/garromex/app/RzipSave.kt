package com.garromex.app

import android.util.Log
import com.garromex.app.companion.i18n.tr
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.Inflater

/**
 * RetroArch's compressed save RAM, and what to do about it.
 *
 * With "SaveRAM Compression" on, RetroArch frames the save with '#RZIPv'
 * and packs it in chunks. A compressed save is unpacked in place
 * (unpackForPlay) so it can be loaded.
 */
object RzipSave {

    /** Outcome of [decode]. */
    sealed class Result {
        /** Readable RZIP: the plain payload. */
        class Unpacked(val bytes: ByteArray) : Result()
        /**
         * zstd is true only when the chunks are zstd; every other failure sets it false.
         */
        class Unreadable(val zstd: Boolean) : Result()
        /** Not an RZIP frame at all, so there is nothing to say and nothing to do. */
        object NotRzip : Result()
    }

    /** '#RZIPv', the chunk algorithm id, then '#'. */
    fun isRzip(bytes: ByteArray): Boolean =
        bytes.size >= 8 && bytes[0] == '#'.code.toByte() && bytes[1] == 'R'.code.toByte() &&
            bytes[2] == 'Z'.code.toByte() && bytes[3] == 'I'.code.toByte() && bytes[4] == 'P'.code.toByte() &&
            bytes[5] == 'v'.code.toByte() && bytes[7] == '#'.code.toByte()

    fun isRzip(file: File): Boolean = runCatching {
        if (!file.isFile || file.length() < 8) return@runCatching false
        val head = ByteArray(8).also { FileInputStream(file).use { s -> if (s.read(it) != 8) return@runCatching false } }
        isRzip(head)
    }.getOrDefault(false)

    /**
     * Eight magic bytes, a u32 chunk size at 8, then the unpacked size as a 64-bit value at
     * 12..19.
     */
    private const val HEADER = 20
    const val DEFLATE = 1
    const val ZSTD = 2

    fun decode(bytes: ByteArray): Result {
        if (!isRzip(bytes)) return Result.NotRzip
        val chunkAlgo = bytes[6].toInt() and 0xFF
        if (chunkAlgo == ZSTD) return Result.Unreadable(true)
        if (chunkAlgo != DEFLATE) return Result.Unreadable(false)
        if (bytes.size < HEADER) return Result.Unreadable(false)

        val chunkSize = u32(bytes, 8)
        // Low half first, so bytes 12..19 read as one little-endian 64-bit length.
        val original = u32(bytes, 12) or (u32(bytes, 16) shl 32)
        // The 1 MiB cap bounds the buffer and keeps toInt() below exact.
        if (chunkSize <= 0 || original <= 0 || original > 1024L * 1024) return Result.Unreadable(false)

        val out = ByteArrayOutputStream(original.toInt())
        var pos = HEADER
        var remaining = original
        while (remaining > 0) {
            // Each chunk is preceded by its packed length as a u32.
            if (pos + 4 > bytes.size) return Result.Unreadable(false)
            val framed = u32(bytes, pos)
            pos += 4
            if (framed <= 0 || pos + framed > bytes.size) return Result.Unreadable(false)
            // Only the last chunk may be short, e.g. chunk size 131072 with 139264 bytes gives
            // 131072 then 8192.
            val want = minOf(chunkSize, remaining).toInt()
            // A chunk may be zlib or raw deflate, so try zlib first, then
            // raw deflate.
            val chunk = inflate(bytes, pos, framed.toInt(), want) ?: return Result.Unreadable(false)
            out.write(chunk)
            remaining -= chunk.size
            pos += framed.toInt()
        }
        if (out.size().toLong() != original) return Result.Unreadable(false)
        return Result.Unpacked(out.toByteArray())
    }

    private fun inflate(src: ByteArray, off: Int, len: Int, max: Int): ByteArray? {
        for (nowrap in listOf(false, true)) {
            val inf = Inflater(nowrap)
            try {
                inf.setInput(src, off, len)
                // One byte more than max, so output that runs past max shows up as n == max + 1
                // and is rejected.
                val buf = ByteArray(max + 1)
                var n = 0
                while (!inf.finished() && n < buf.size) {
                    val got = inf.inflate(buf, n, buf.size - n)
                    // No output while waiting for input or a dictionary means the stream is cut
                    // short; breaking avoids an endless loop.
                    if (got == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    n += got
                }
                if (inf.finished() && n in 1..max) return buf.copyOf(n)
            } catch (e: Exception) {
                // Try the next framing.
            } finally {
                // Frees the native inflater on every path, including when the zlib attempt throws.
                inf.end()
            }
        }
        return null
    }

    /**
     * Unsigned little-endian, e.g. bytes 00 00 02 00 give 131072.
     */
    private fun u32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xFF) or ((b[at + 1].toLong() and 0xFF) shl 8) or
            ((b[at + 2].toLong() and 0xFF) shl 16) or ((b[at + 3].toLong() and 0xFF) shl 24)

    fun unreadableMessage(): String =
        tr("This save was compressed by RetroArch in a way GarroMex can't read yet, so it was left as it is. In RetroArch, turn off Settings > Saving > SaveRAM Compression, then load the game there and save once.")

    /**
     * Unpack [save] in place so it can be loaded, returning the message
     * to show when it cannot, or null when there is nothing that needs
     * saying (already plain, or now readable). Before the rewrite the
     * compressed bytes are kept in the save's backup folder; a copy
     * already there is not repeated, and when they cannot be kept the
     * in place rewrite is not made either.
     */
    fun unpackForPlay(save: File): String? {
        if (!isRzip(save)) return null
        // A save that cannot be read is reported like an unreadable one.
        val original = runCatching { save.readBytes() }.getOrNull() ?: return unreadableMessage()
        val decoded = decode(original)
        // The file may have changed between the header check and this read.
        if (decoded == Result.NotRzip) return null
        if (decoded is Result.Unreadable) {
            log("compressed save not readable (zstd=${decoded.zstd}): ${save.name}")
            return unreadableMessage()
        }
        decoded as Result.Unpacked
        // Without a kept copy of the compressed bytes, the save is never rewritten.
        if (!backedUp(save, original)) return tr("Couldn't back up {0}, so it was left as it is", save.name)

        // Write to a sibling temp file and rename it over the save.
        val tmp = File(save.parentFile, "${save.name}.unpack.tmp")
        // renameTo reports failure by returning false; a throw from either call also ends up as
        // false.
        val wrote = runCatching { tmp.writeBytes(decoded.bytes); tmp.renameTo(save) }.getOrDefault(false)
        if (!wrote) {
            tmp.delete()
            return tr("Can't write the save to {0}", save.parentFile?.absolutePath ?: save.name)
        }
        log("unpacked RetroArch's compressed save ${save.name}: ${original.size} -> ${decoded.bytes.size} bytes")
        return null
    }

    private fun backedUp(save: File, compressed: ByteArray): Boolean = runCatching {
        if (kept(save, compressed)) return@runCatching true
        // Take a forced snapshot first.
        SaveBackups.snapshot(save, force = true)
        // Check again rather than assume the snapshot holds these bytes.
        if (kept(save, compressed)) return@runCatching true
        // Still not kept: write the compressed bytes into the backup folder
        // directly.
        val dir = SaveBackups.dir(save)
        dir.mkdirs()
        // Named after the save's backup name, with the save's extension kept.
        val stem = GameSaves.backupName(save).substringBeforeLast('.')
        // Written under a temp name first, so a partial write never takes the final name.
        val tmp = File(dir, "$stem-compressed.${save.extension}.tmp")
        tmp.writeBytes(compressed)
        // Success needs the renamed file to show up in the backup list with the same bytes.
        tmp.renameTo(File(dir, "$stem-compressed.${save.extension}")) && kept(save, compressed)
    }.getOrDefault(false)

    /**
     * Length is compared first so files that cannot match are not read.
     */
    private fun kept(save: File, compressed: ByteArray): Boolean = SaveBackups.list(save).any { f ->
        f.length() == compressed.size.toLong() && f.readBytes().contentEquals(compressed)
    }

    private fun log(message: String) {
        // Logging failures are ignored.
        runCatching { Log.i("garromex", message) }
    }
}
