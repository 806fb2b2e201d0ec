package com.garromex.app.companion.kits

import com.garromex.app.companion.data.Crc32
import kotlin.random.Random
import okio.Buffer
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip

object GameKitStore {

    // The cap on how many kits the library keeps.
    const val MAX_KITS = 100

    // How long, in milliseconds, a started game runs before it counts as settled.
    const val SETTLED_MS = 30_000L

    /** Cheap pick heuristic for a file: a .pdkit name, or a small zip that
     *  holds kit.toml. Real validation is [add]'s job. */
    fun looksLikeKit(name: String, path: Path): Boolean = when {
        // A .pdkit name is accepted without opening the file; other names need a root kit.toml,
        // and any size or zip failure counts as no kit.
        name.lowercase().endsWith(".pdkit") -> true
        else -> {
            val md = FileSystem.SYSTEM.metadataOrNull(path)
            md?.size != null && md.size!! <= 2_097_152L &&
                runCatching {
                    val fs = FileSystem.SYSTEM.openZip(path)
                    fs.exists("/kit.toml".toPath())
                }.getOrDefault(false)
        }
    }

    /** A picked kit file as intake files: read from disk within the 2 MiB
     *  cap, then unpacked straight from that file. */
    fun unzipFile(path: Path): Map<String, ByteArray> {
        val md = FileSystem.SYSTEM.metadataOrNull(path)
        if (md?.size == null) {
            throw KitError("That file couldn't be read")
        }
        if (md.size!! > 2_097_152L) {
            throw KitError("That kit is too big")
        }
        val bytes = try {
            FileSystem.SYSTEM.source(path).buffer().use { src ->
                val buf = Buffer()
                // Read one byte past the cap so a file that grew between the
                // size check and here still trips KitError.
                while (buf.size <= 2_097_152L) {
                    // Each read asks for at most what is left up to 2_097_153 bytes, so the buffer
                    // never holds more than one byte past the cap.
                    if (src.read(buf, minOf(16_384L, 2_097_153L - buf.size)) < 0) break
                }
                if (buf.size > 2_097_152L) throw KitError("That kit is too big")
                buf.readByteArray()
            }
        } catch (e: KitError) {
            throw e
        } catch (e: Exception) {
            throw KitError("That file couldn't be read")
        }
        return unzip(bytes, path)
    }

    /** In-memory intake. With [existingZip] the entries are read from that
     *  file; otherwise [raw] goes through a temporary copy. */
    fun unzip(raw: ByteArray, existingZip: Path? = null): Map<String, ByteArray> {
        if (raw.size > 2_097_152) throw KitError("That kit is too big")
        val allowed_names = validateZipDirectory(raw)

        val fs = FileSystem.SYSTEM
        // Existing files stay read from their real path: no copy, no cleanup.
        // A temporary copy must be removed on every path out, including a read throw.
        val temp = if (existingZip != null) {
            null
        } else {
            val d = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve("garromex-kit-unzip")
            fs.createDirectories(d)
            // A random hex name keeps concurrent intakes from writing over each other's copy.
            val f = d.resolve("kit-${Random.nextLong().toULong().toString(16)}.pdkit")
            fs.sink(f).buffer().use { it.write(raw) }
            f
        }
        val zip = existingZip ?: temp!!
        return try {
            val fs2 = try { fs.openZip(zip) } catch (e: Exception) {
                throw KitError("Not a game kit (a .pdkit file)")
            }
            var total = 0L
            val out = LinkedHashMap<String, ByteArray>(allowed_names.size)
            // Only names that passed validateZipDirectory are read, in directory order; skipped
            // entries are never opened.
            for (entryN in allowed_names) {
                val entry = "/$entryN".toPath()
                // Stream the entry into a Buffer with a running size cap, so
                // the total of all entries is bounded while reading.
                val b = Buffer()
                try {
                    fs2.source(entry).buffer().use { src ->
                        while (true) {
                            val n = src.read(b, 16384)
                            if (n < 0) break
                            total += n
                            // The 4 MiB cap covers all entries together and is checked after every
                            // chunk, so an entry that inflates far beyond its declared size stops
                            // early.
                            if (total > 4_194_304L) throw KitError("The kit is too big")
                        }
                    }
                } catch (e: KitError) {
                    throw e
                } catch (e: Exception) {
                    // Corrupt entries are a bad bundle, not an app crash.
                    throw KitError("Not a game kit (a .pdkit file)")
                }
                out[entryN] = b.readByteArray()
            }
            if (out.isEmpty()) throw KitError("Not a game kit (a .pdkit file)")
            out
        } finally {
            if (temp != null) runCatching { fs.delete(temp) }
        }
    }

    private fun validateZipDirectory(raw: ByteArray): List<String> {
        if (raw.size < 4 ||
            raw[0].toInt() != 0x50 || raw[1].toInt() != 0x4b ||
            raw[2].toInt() != 0x03 || raw[3].toInt() != 0x04
        ) throw KitError("Not a game kit (a .pdkit file)")

        // Search backwards for the end-of-central-directory record, whose
        // comment must end exactly at the end of the data.
        val firstEocd = maxOf(0, raw.size - 65_557)
        var eocd = -1
        // The record is 22 bytes, so the scan starts 22 from the end; 65_557 is 22 plus the
        // largest 16-bit comment length (65_535), so no valid record can sit further back.
        for (i in raw.size - 22 downTo firstEocd) {
            if (raw[i].toInt() == 0x50 && raw[i + 1].toInt() == 0x4b &&
                raw[i + 2].toInt() == 0x05 && raw[i + 3].toInt() == 0x06 &&
                i + 22 + le16(raw, i + 20) == raw.size
            ) {
                eocd = i
                break
            }
        }
        if (eocd < 0) throw KitError("Not a game kit (a .pdkit file)")
        val entries = le16(raw, eocd + 10)
        val cdSize = le32(raw, eocd + 12)
        val cdOffset = le32(raw, eocd + 16)
        val cdEnd = cdOffset + cdSize
        // The directory must end before the end record, which also keeps cdOffset and cdEnd within
        // Int range for the walk below.
        if (cdOffset < 0 || cdSize < 0 || cdEnd > eocd) {
            throw KitError("Not a game kit (a .pdkit file)")
        }

        val names = LinkedHashSet<String>()
        var p = cdOffset.toInt()
        repeat(entries) {
            // Each central header has 46 fixed bytes; checking p + 46 against cdEnd first keeps
            // every fixed-field read inside the array.
            if (p + 46 > cdEnd ||
                raw[p].toInt() != 0x50 || raw[p + 1].toInt() != 0x4b ||
                raw[p + 2].toInt() != 0x01 || raw[p + 3].toInt() != 0x02
            ) throw KitError("Not a game kit (a .pdkit file)")
            val nameLen = le16(raw, p + 28)
            val extraLen = le16(raw, p + 30)
            val commentLen = le16(raw, p + 32)
            p += 46
            val nameEnd = p + nameLen
            p = nameEnd + extraLen + commentLen
            // Name, extra and comment must all fit inside the directory before the name bytes are
            // decoded.
            if (p > cdEnd) throw KitError("Not a game kit (a .pdkit file)")
            val name = raw.decodeToString(nameEnd - nameLen, nameEnd)
            // Folder entries and macOS metadata files are skipped before the name rules, so they
            // neither fail the kit nor count toward the 16-file limit.
            if (name.endsWith("/") ||
                name.startsWith("__MACOSX/") ||
                name.substringAfterLast('/').startsWith("._")
            ) return@repeat
            // Kits are flat: any path separator is refused, so every entry name is a plain file
            // name.
            if (name.contains('/') || name.contains('\\') || !KitPackage.allowedName(name)) {
                throw KitError("A kit can't hold \"${name.take(40)}\"")
            }
            if (!names.add(name)) throw KitError("The kit has \"$name\" twice")
            if (names.size > 16) {
                throw KitError("The kit has too many files")
            }
        }
        if (names.isEmpty()) throw KitError("Not a game kit (a .pdkit file)")
        return names.toList()
    }

    private fun le16(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

    private fun le32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xff) or
            ((b[at + 1].toLong() and 0xff) shl 8) or
            ((b[at + 2].toLong() and 0xff) shl 16) or
            ((b[at + 3].toLong() and 0xff) shl 24)

    private data class Record(
        val nameBytes: ByteArray,
        val crc: Int,
        val size: Int,
        val offset: Int,
    )

    // -- zip writing (kit files → .pdkit bytes) -------------------------

    /** Write a kit's files as a .pdkit byte array, built fully in memory.
     *  Stored (method 0), no compression. */
    fun zip(files: Map<String, ByteArray>): ByteArray {
        val body = Buffer()
        val directory = ArrayList<Record>(files.size)
        for ((name, content) in files) {
            val nameBytes = name.encodeToByteArray()
            val crc = Crc32().also { it.update(content) }.value.toInt()
            val offset = body.size.toInt()
            directory += Record(nameBytes, crc, content.size, offset)

            // Written little-endian this gives the bytes 50 4b 03 04 that validateZipDirectory
            // requires first. An empty map writes only the 22-byte end record, which that check
            // refuses.
            body.writeIntLe(0x04034b50)
            body.writeShortLe(20)     // version needed
            body.writeShortLe(0x0800) // UTF-8 names
            body.writeShortLe(0)      // store
            // Modification time and date, both zero.
            body.writeShortLe(0)
            body.writeShortLe(0)
            body.writeIntLe(crc)
            body.writeIntLe(content.size)
            body.writeIntLe(content.size)
            body.writeShortLe(nameBytes.size)
            body.writeShortLe(0)
            body.write(nameBytes)
            body.write(content)
        }

        val directoryOffset = body.size.toInt()
        for (record in directory) {
            body.writeIntLe(0x02014b50)
            body.writeShortLe(20) // made by
            body.writeShortLe(20) // version needed
            body.writeShortLe(0x0800)
            body.writeShortLe(0) // store
            body.writeShortLe(0)
            body.writeShortLe(0)
            body.writeIntLe(record.crc)
            body.writeIntLe(record.size)
            body.writeIntLe(record.size)
            body.writeShortLe(record.nameBytes.size)
            body.writeShortLe(0)
            body.writeShortLe(0) // comment length
            body.writeShortLe(0) // disk number
            body.writeShortLe(0) // internal attrs
            body.writeIntLe(0)   // external attrs
            body.writeIntLe(record.offset)
            body.write(record.nameBytes)
        }

        val directorySize = body.size.toInt() - directoryOffset
        body.writeIntLe(0x06054b50)
        body.writeShortLe(0)
        body.writeShortLe(0)
        body.writeShortLe(directory.size)
        body.writeShortLe(directory.size)
        body.writeIntLe(directorySize)
        body.writeIntLe(directoryOffset)
        // Zero comment length puts the record exactly 22 bytes from the end, which is what
        // validateZipDirectory searches for.
        body.writeShortLe(0)
        return body.readByteArray()
    }

    // -- library: files on disk -----------------------------------------

    /** One kit file as the library sees it. [kit] is null when it reads
     *  as no kit at all: [error] says why; the manager must show it there,
     *  never silently drop a file. */
    class Stored(
        val path: Path,
        val kit: GameKit?,
        val error: String?,
        val off: Boolean,
    ) {
        /**
         * An unreadable file still gets an id from its name, for example "foo.pdkit" → "foo", so
         * delete can remove it by that id.
         */
        val id: String get() = kit?.info?.id ?: path.name.substringBeforeLast('.')
    }

    /** Scan [dir] for kit files. Unreadable/invalid files are RETURNED
     *  (with their error) so the manager shows them: nothing disappears
     *  silently. */
    fun list(dir: Path, offIds: Set<String>, appVersion: String): List<Stored> {
        if (!FileSystem.SYSTEM.exists(dir)) return emptyList()
        return runCatching { FileSystem.SYSTEM.list(dir) }
            .getOrDefault(emptyList())
            .filter { path ->
                val md = FileSystem.SYSTEM.metadataOrNull(path)
                // Only regular files ending in .pdkit count, so a leftover ".pdkit.tmp" from add
                // is never listed.
                md?.isRegularFile == true && path.name.endsWith(".pdkit")
            }
            .sortedBy { it.name }
            .map { path ->
                try {
                    val kit = KitPackage.read(unzipFile(path), appVersion)
                    Stored(path, kit, null, kit.info.id in offIds)
                } catch (e: KitError) {
                    Stored(path, null, e.message, false)
                } catch (e: Exception) {
                    Stored(path, null, "That kit couldn't be read", false)
                }
            }
    }

    /** Validate [files] with [KitPackage.read], then store as `<id>.pdkit`.
     *  Overwrites a kit with the same id (this is how a kit gets updated),
     *  except an official kit by an older official version; refuses at
     *  [MAX_KITS]. A failed write removes its tmp file rather than leaving
     *  a corrupt one. */
    fun add(
        dir: Path,
        files: Map<String, ByteArray>,
        offIds: Set<String>,
        appVersion: String,
    ): GameKit {
        val kit = KitPackage.read(files, appVersion) // throws KitError on any fault
        val stored = list(dir, offIds, appVersion)
        val current = stored.firstOrNull { it.id == kit.info.id }?.kit
        // Downgrades are refused only when both the stored and the new kit are official.
        if (current != null && current.official && kit.official &&
            kit.info.version < current.info.version
        ) {
            throw KitError("A newer version of this kit is already added")
        }
        // The kit being replaced is left out of the count, so an update still works at the cap.
        // Unreadable files count toward it.
        val existing = stored
            .map { it.id }
            .filterNot { it == kit.info.id }
        if (existing.size >= MAX_KITS) {
            throw KitError("You have $MAX_KITS kits: delete one first")
        }
        FileSystem.SYSTEM.createDirectories(dir)
        val tmp = dir.resolve("${kit.info.id}.pdkit.tmp")
        val finalPath = dir.resolve("${kit.info.id}.pdkit")
        try {
            // The validated files are re-zipped and written beside the final file, then moved over
            // it, so the final name never holds a half-written kit.
            FileSystem.SYSTEM.sink(tmp).buffer().use { it.write(zip(files)) }
            FileSystem.SYSTEM.atomicMove(tmp, finalPath)
        } catch (e: Exception) {
            runCatching { FileSystem.SYSTEM.delete(tmp) }
            throw KitError("That kit couldn't be kept")
        }
        return kit
    }

    fun delete(dir: Path, id: String) {
        runCatching { FileSystem.SYSTEM.delete(dir.resolve("$id.pdkit")) }
    }

    /** Load the readable kits into [GameKitRegistry], skipping any whose
     *  id is in [offIds]. While off the registry stays empty. */
    fun loadRegistry(
        enabled: Boolean,
        dir: Path,
        offIds: Set<String>,
        appVersion: String,
    ) {
        GameKitRegistry.enabled = enabled
        // enabled is set first; while off, the kit list is always empty.
        GameKitRegistry.kits = if (!enabled) {
            emptyList()
        } else {
            list(dir, offIds, appVersion)
                .filter { !it.off && it.kit != null }
                .mapNotNull { it.kit }
        }
    }

    fun startingMarker(dir: Path): Path = dir.resolve("starting")

    /** Before handing time to a kit, leave a marker holding its id that
     *  [gameSettled] deletes. If the app is killed first, the marker
     *  survives and [takeSuspect] reports the kit at the next start. */
    fun gameStarting(dir: Path, id: String): Result<BufferedSink> = runCatching {
        FileSystem.SYSTEM.createDirectories(dir)
        FileSystem.SYSTEM.sink(startingMarker(dir)).buffer().use {
            it.writeUtf8(id)
        }
    }

    /** The game turned out alive after all; clear the crash suspicion. */
    fun gameSettled(dir: Path): Result<Unit> = runCatching {
        FileSystem.SYSTEM.delete(startingMarker(dir))
    }

    /** A marker left by an app killed mid-game: returns the suspect game's
     *  id ONCE and removes the marker, or null. */
    fun takeSuspect(dir: Path): String? = runCatching {
        val path = startingMarker(dir)
        // A missing marker means no suspect; any read failure also yields null.
        val md = FileSystem.SYSTEM.metadataOrNull(path) ?: return null
        if (!md.isRegularFile) return null
        val id = FileSystem.SYSTEM.source(path).buffer().use { it.readUtf8() }
        // A failed delete does not lose the id already read.
        runCatching { FileSystem.SYSTEM.delete(path) }
        // Blank marker content reports no suspect.
        id.trim().ifEmpty { null }
    }.getOrNull()
}
