package com.garromex.app.companion.ui.theme

import com.garromex.app.BpsPatch
import kotlin.random.Random
import okio.Buffer
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip

/**
 * Reads theme packs from a ZIP or a bare JSON file into memory, and writes them back out as a ZIP.
 */
object ThemePackZip {

    /** True when [b] is a ZIP. */
    fun isZip(b: ByteArray): Boolean =
        b.size >= 4 &&
            b[0].toInt() == 0x50 && b[1].toInt() == 0x4B &&
            b[2] == 3.toByte() && b[3] == 4.toByte()

    /**
     * Read a theme selection into memory: a ZIP entry by entry, or anything else
     * taken as a bare `theme.json` with nothing beside it.
     */
    fun readBytes(raw: ByteArray): Map<String, ByteArray> {
        // The outer cap applies before anything is parsed. Input that isn't a ZIP then gets the
        // much tighter 16 KiB limit, since it can only be a theme.json.
        LookLimits.checkSize(raw.size, 80 * 1024 * 1024, "theme")
        return if (isZip(raw)) unzip(raw)
        else {
            LookLimits.checkSize(raw.size, 16 * 1024, "theme")
            mapOf("theme.json" to raw)
        }
    }

    /**
     * A theme selection ready to carry: each picture passed through [processPicture]
     * and renamed to match the kind of its bytes; the `theme.json` (and anything
     * else) kept untouched.
     */
    fun prepare(
        files: Map<String, ByteArray>,
        processPicture: (ByteArray) -> ByteArray,
    ): Map<String, ByteArray> = files
        .mapValues { (name, bytes) ->
            if (LookSlot.parse(name) != null) processPicture(bytes) else bytes
        }
        .mapKeys { (name, bytes) ->
            val slot = LookSlot.parse(name)?.first
            // The values are already processed here, so the extension comes from the final picture
            // bytes. If the kind isn't recognised, the name is kept. If two names map to the same
            // key, mapKeys keeps the last one.
            when {
                slot == null -> name
                else -> PictureKind.of(bytes)
                    ?.let { slot.base + it.extension } ?: name
            }
        }

    /** A theme selection into its entries, read by way of a temporary file. */
    fun unzip(raw: ByteArray): Map<String, ByteArray> {
        val fs = FileSystem.SYSTEM
        // A random suffix keeps parallel imports from sharing a file. toULong keeps a minus sign
        // out of the name.
        val tempZip = (FileSystem.SYSTEM_TEMPORARY_DIRECTORY /
            "garromex-theme-${Random.nextLong().toULong()}.zip")
        try {
            fs.write(tempZip) { write(raw) }
            // Any failure to open the archive is reported the same way as other input that isn't a
            // theme.
            val entries = try {
                fs.openZip(tempZip)
            } catch (notZip: Throwable) {
                throw LookImportError("Not a theme file: it isn't JSON")
            }
            val result = LinkedHashMap<String, ByteArray>()
            var total = 0L
            for (entry in entries.listRecursively("/".toPath())) {
                val meta = entries.metadataOrNull(entry) ?: continue
                if (!meta.isRegularFile) continue
                // Folders are flattened to their last segment. So "a/theme.json" and
                // "b/theme.json" collide and are rejected below.
                val name = entry.toString().removePrefix("/").replace('\\', '/')
                val base = name.substringAfterLast('/')
                // Skip what a zipped folder drags along, like Finder resource forks.
                if (base.startsWith("._") ||
                    name.startsWith("__MACOSX/") || "/__MACOSX/" in name
                ) continue
                if (!ThemePack.allowedName(base)) {
                    throw LookImportError("A theme pack can't hold \"{0}\"", base.take(40))
                }
                // Only entries that pass the filters above count toward the limit of 16.
                if (result.size >= 16)
                    throw LookImportError("That theme pack has too many files")
                if (base in result)
                    throw LookImportError("That theme pack has \"{0}\" twice", base)
                // Measure as it streams, never by the declared size, which is written
                // by whoever made the archive. Each entry is read to its own cap and
                // all of them together to a total cap.
                val cap = ThemePack.maxBytes(base).toLong()
                val buffer = Buffer()
                entries.source(entry).buffer().use { source ->
                    while (true) {
                        // Reads at most 64 KiB at a time, so an entry overshoots its cap by at
                        // most one chunk before it is refused. The total carries across entries.
                        val read = source.read(buffer, 64 * 1024L)
                        if (read < 0) break
                        total += read
                        if (total > 100L * 1024 * 1024 || buffer.size > cap)
                            throw LookImportError(
                                "That theme file is too big ({0} at most)",
                                LookLimits.mb(if (buffer.size > cap) ThemePack.maxBytes(base) else 100 * 1024 * 1024),
                            )
                    }
                }
                result[base] = buffer.readByteArray()
            }
            // An archive that held only skipped entries is treated as not a theme.
            if (result.isEmpty()) throw LookImportError("Not a theme file: it isn't JSON")
            return result
        } finally {
            // Runs on every path, including failures, so the copy never stays in the temp folder.
            fs.delete(tempZip)
        }
    }

    /** Entries to a `.zip`, stored uncompressed. */
    fun zip(files: Map<String, ByteArray>): ByteArray {
        class Central(val name: ByteArray, val crc: Int, val size: Int, val offset: Int)

        val out = Buffer()
        val central = files.map { (name, data) ->
            val nameBytes = name.encodeToByteArray()
            val crc = BpsPatch.crc32(data, data.size).toInt()
            /**
             * There is no Zip64, so offsets and sizes must fit the 32-bit fields.
             */
            val offset = out.size.toInt()
            out.writeIntLe(0x04034b50) // local file header
            out.writeShortLe(20)       // version needed
            out.writeShortLe(0x0800)   // flags: names are UTF-8, sizes known up front
            out.writeShortLe(0)        // stored
            out.writeShortLe(0); out.writeShortLe(0) // no timestamp
            out.writeIntLe(crc)
            out.writeIntLe(data.size)  // compressed
            out.writeIntLe(data.size)  // uncompressed
            out.writeShortLe(nameBytes.size)
            out.writeShortLe(0)        // no extra field
            out.write(nameBytes)
            out.write(data)
            Central(nameBytes, crc, data.size, offset)
        }
        // The central directory follows the last local entry, and the end record points back to
        // it.
        val dirOffset = out.size.toInt()
        for (entry in central) {
            out.writeIntLe(0x02014b50) // central directory header
            out.writeShortLe(20)       // version made by
            out.writeShortLe(20)       // version needed
            out.writeShortLe(0x0800)
            out.writeShortLe(0)        // stored
            out.writeShortLe(0); out.writeShortLe(0)
            out.writeIntLe(entry.crc)
            out.writeIntLe(entry.size)
            out.writeIntLe(entry.size)
            out.writeShortLe(entry.name.size)
            out.writeShortLe(0)        // no extra field
            out.writeShortLe(0)        // no comment
            out.writeShortLe(0)        // disk number
            out.writeShortLe(0)        // internal attributes
            out.writeIntLe(0)          // external attributes
            out.writeIntLe(entry.offset)
            out.write(entry.name)
        }
        val dirSize = out.size.toInt() - dirOffset
        out.writeIntLe(0x06054b50)     // end of central directory
        out.writeShortLe(0); out.writeShortLe(0) // disk numbers
        out.writeShortLe(central.size)
        out.writeShortLe(central.size)
        out.writeIntLe(dirSize)
        out.writeIntLe(dirOffset)
        out.writeShortLe(0)            // no comment
        // This drains the buffer, so out is empty afterwards.
        return out.readByteArray()
    }

}
