package com.garromex.app

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.CRC32
import okio.Path.Companion.toOkioPath
import okio.source

/**
 * Finds candidate base ROMs in linked ROM folders, picks the right one by
 * size and CRC32, and writes patched ROMs into an output folder.
 *
 * CRC32 is computed over the base ROM as [RomArchive] opens it: the raw file,
 * or the ROM entry inside an archive.
 */
object RomPatcher {

    /** Target platform, resolved from the base ROM header. */
    enum class Platform(val extension: String, val folders: List<String>) {
        GBA("gba", listOf("gba")),
        // Output folder names to look for, in order of preference.
        GB ("gb", listOf("gb", "gbc")),
        GBC("gbc", listOf("gbc", "gb")),
        NDS("nds", listOf("nds")),
    }

    /** Extensions kept as-is for Game Boy output. */
    private val GB_EXTENSIONS = setOf("gb", "gbc")

    /** Known base ROM CRCs, from [RomPatchFiles]. */
    val KNOWN_BASES: Map<Long, String> get() = RomPatchFiles.KNOWN_BASES

    /**
     * The platform of a ROM image from its header: the Game Boy logo bytes at
     * 0x104 (with the CGB flag at 0x143), the DS logo CRC at 0x15C, else GBA.
     */
    fun platformOf(rom: ByteArray): Platform = when {
        // Size above 0x150 keeps the reads up to 0x143 in bounds; a shorter image, including the
        // empty one from a failed read, skips the Game Boy check.
        rom.size > 0x150
            && rom[0x104].toInt() and 0xFF == 0xCE
            && rom[0x105].toInt() and 0xFF == 0xED
            && rom[0x106] == 0x66.toByte()
            && rom[0x107] == 0x66.toByte() ->
            if (rom[0x143].toInt() and 0x80 != 0) Platform.GBC else Platform.GB
        // The NDS check needs at least 0x200 bytes to read 0x15D; anything failing both checks is
        // taken as GBA.
        rom.size >= 0x200
            && rom[0x15C].toInt() and 0xFF == 0x56
            && rom[0x15D].toInt() and 0xFF == 0xCF -> Platform.NDS
        else -> Platform.GBA
    }

    /**
     * Where the base ROM among [candidates] matches [size] and [crc]. Duplicate
     * paths are dropped first; CRCs are taken from [cache] when it has them.
     */
    fun findBase(
        candidates: List<File>,
        size: Long,
        crc: Long,
        cache: CrcCache? = null,
        onProgress: (Float) -> Unit = {},
    ): File? {
        // A file listed twice under the same absolute path counts once.
        val distinct = candidates.distinctBy { it.absolutePath }
        // With no cache, every CRC is computed from the file; non-files report size -1.
        return RomPatchFiles.findBase(
            candidates = distinct,
            size = size,
            crc = crc,
            sizeOf = { file -> if (file.isFile) RomArchive.romSize(file) else -1L },
            crcOf = { file -> cache?.get(file) ?: crcOf(file).also { cache?.put(file, it) } },
            cached = { file -> cache?.get(file) != null },
            onProgress = onProgress,
        )
    }

    /**
     * CRC32 of a file, or of the ROM entry inside a `.7z`/`.zip`, streamed.
     */
    fun crcOf(rom: File): Long {
        val crc = CRC32()
        RomArchive.open(rom).use { stream ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                // read returns -1 only at end of stream; only the n bytes actually read go into
                // the CRC.
                if (n < 0) break
                crc.update(buf, 0, n)
            }
        }
        // CRC32.value is the unsigned 32-bit sum held in a Long, 0..0xFFFFFFFF.
        return crc.value
    }

    /**
     * Where patched ROMs land for [base].
     *
     * Looks for writable folders named after the [platform]'s kind, either a
     * linked folder itself or one of its direct subfolders, preferring one
     * the base's folder sits under, then the first such folder. Failing that,
     * the base's own folder if it is writable and lies under a linked folder,
     * and [imported] as the last resort.
     */
    fun outputDir(
        platform: Platform,
        base: File,
        linked: List<String>,
        imported: File,
    ): File {
        val dirs = linked.map(::File)
        // Kinds are the outer loop, so for GBC every "gbc" folder comes before any "gb" one; names
        // match case-insensitively.
        val folders = platform.folders.flatMap { kind ->
            dirs.flatMap(::outputDirKindFolders)
                .filter { it.name.equals(kind, ignoreCase = true) }
        }
        // Only existing directories the app can write to are kept.
        val readable = folders.filter { it.isDirectory && it.canWrite() }
        val baseDir = base.absoluteFile.parentFile
        // A matching folder that contains the base's folder wins over the first match.
        readable.firstOrNull { baseDir != null && isUnder(baseDir, it) }
            ?.let { return it }
        readable.firstOrNull()?.let { return it }
        // No folder names the platform: use the base's folder if it lies
        // under one of the linked folders.
        if (baseDir != null && baseDir.canWrite() && dirs.any { isUnder(baseDir, it) }) return baseDir
        // Reached when no writable platform folder exists and the base's folder is unwritable or
        // outside every linked folder.
        return imported
    }

    /**
     * One level deep only; an unlistable folder yields just itself.
     */
    private fun outputDirKindFolders(dir: File): List<File> {
        val subdirs = dir.listFiles { f -> f.isDirectory }?.toList().orEmpty()
        return listOf(dir) + subdirs
    }

    /**
     * Plain string comparison of absolute paths; the trailing "/" keeps "/roms/gbc" from counting
     * as under "/roms/gb".
     */
    private fun isUnder(file: File, root: File): Boolean {
        val f = file.absolutePath
        val r = root.absolutePath
        return f == r || f.startsWith("$r/")
    }

    /** The platform of [base], read from the first 512 bytes of its ROM. */
    fun platformOf(base: File): Platform {
        val head = RomArchive.readAt(base, 0L, 512)
        // A failed read is treated as an empty image, which resolves to GBA.
        return platformOf(head ?: ByteArray(0))
    }

    /**
     * Extension for the patched ROM: a Game Boy base keeps its own `.gb` or
     * `.gbc` (the ROM entry's, for an archive); anything else takes the
     * platform's extension.
     */
    fun extensionFor(base: File, platform: Platform): String {
        // A Game Boy base keeps its extension even when the header disagrees: "x.gb" with the CGB
        // flag set stays ".gb".
        val inner = if (RomArchive.isArchive(base)) RomArchive.romEntry(base)?.extension
            else base.extension.lowercase(Locale.ROOT)
        // An archive without a ROM entry gives no extension, so the platform's is used.
        val ext = inner ?: ""
        return if ((platform == Platform.GB || platform == Platform.GBC) && ext in GB_EXTENSIONS) ext
            else platform.extension
    }

    /**
     * File name for the patched rom -- thin over [RomPatchFiles.outputName],
     * kept here for [apply]'s callers.
     */
    fun outputName(patchName: String, extension: String): String =
        RomPatchFiles.outputName(patchName, extension)

    /**
     * Applies [patch] to [base] and writes the result into [dir] as [name].
     * An archived base is read through [RomArchive.open].
     */
    fun apply(
        patch: BpsPatch,
        base: File,
        dir: File,
        name: String,
        onProgress: (Float) -> Unit = {},
    ): Result {
        val result = RomPatchFiles.apply(
            patch = patch,
            dir = dir.toOkioPath(),
            name = name,
            readBase = { RomArchive.open(base).source() },
            onProgress = onProgress,
        )
        return Result(result.path.toFile(), result.existed)
    }

    /** On-disk cache of file CRCs keyed by path, invalidated by size and modification time. */
    class CrcCache(private val file: java.io.File) {
        // Tab-separated "path, size, modified, crc (hex)" lines, lazily loaded
        // and kept in memory.
        private val entries: MutableMap<String, Entry> by lazy {
            // Any read failure, such as no cache file yet, yields an empty cache.
            runCatching {
                file.readLines().mapNotNull { line ->
                    val p = line.split('\t')
                    // Lines with a wrong field count or unparsable numbers are skipped.
                    if (p.size != 4) return@mapNotNull null
                    Entry(p[1].toLongOrNull() ?: return@mapNotNull null,
                          p[2].toLongOrNull() ?: return@mapNotNull null,
                          p[3].toLongOrNull(16) ?: return@mapNotNull null).let { p[0] to it }
                }.toMap(HashMap())
            }.getOrDefault(HashMap())
        }

        /**
         * A stored CRC counts only while the file's size and modification time still match;
         * otherwise null forces a recompute.
         */
        @Synchronized
        fun get(f: java.io.File): Long? = entries[f.absolutePath]
            ?.takeIf { it.size == f.length() && it.modified == f.lastModified() }?.crc

        @Synchronized
        fun put(f: java.io.File, crc: Long) {
            // The in-memory entry is kept even if writing the file fails, since write errors are
            // swallowed.
            entries[f.absolutePath] = Entry(f.length(), f.lastModified(), crc)
            // Every put rewrites the whole file through a temp file and a rename.
            val tmp = java.io.File(file.parentFile, file.name + ".tmp")
            runCatching {
                // Drop lines for files that no longer exist.
                val pruned = entries.filterKeys { path -> java.io.File(path).isFile }
                tmp.writeText(pruned.entries.joinToString("") { (path, crc) ->
                    "$path\t${crc.size}\t${crc.modified}\t${java.lang.Long.toHexString(crc.crc)}\n"
                })
                tmp.renameTo(file)
            }
        }

        private class Entry(val size: Long, val modified: Long, val crc: Long)
    }

    /** A patched ROM as written to the output folder. */
    class Result(val file: java.io.File, val existed: Boolean)

    /** Outcome of an xdelta base search: the matching base, if any, and the closest miss. */
    class XdeltaMatch(val base: File?, val closest: File?, val closestBad: Int)

    fun findXdeltaBase(
        patch: XdeltaPatch,
        candidates: List<File>,
        onProgress: (Float) -> Unit = {},
    ): XdeltaMatch {
        val distinct = candidates.distinctBy { it.absolutePath }
        // Only plain, non-archive files get a path, so archived bases are never matched here.
        val raw = RomPatchFiles.findXdeltaBase(
            patch = patch,
            candidates = distinct,
            pathOf = { file -> if (file.isFile && !RomArchive.isArchive(file)) file.toOkioPath() else null },
            nameWithoutExtOf = { file -> file.nameWithoutExtension },
            sizeOf = File::length,
            secondary = { XdeltaLzma.forPatch(patch) },
            onProgress = onProgress,
        )
        return XdeltaMatch(
            base = raw.base,
            closest = raw.closest,
            closestBad = raw.closestBad,
        )
    }

    fun applyXdelta(
        patch: XdeltaPatch,
        base: File,
        dir: File,
        name: String,
        onProgress: (Float) -> Unit = {},
    ): Result {
        val result = RomPatchFiles.applyXdelta(
            patch = patch,
            base = base.toOkioPath(),
            dir = dir.toOkioPath(),
            name = name,
            secondary = XdeltaLzma.forPatch(patch),
            onProgress = onProgress,
        )
        return Result(result.path.toFile(), result.existed)
    }

    /**
     * Writes an already-patched [bytes] image into [dir] as [name], through a
     * temp file and a rename. An existing file with the same bytes is returned
     * as already there; any other existing file gets a " (n)" suffix instead
     * of being overwritten.
     */
    @Throws(IOException::class)
    fun writePatched(bytes: ByteArray, dir: java.io.File, name: String): Result {
        dir.mkdirs()
        // The temp file sits in the target folder so the rename stays within it.
        val tmp = java.io.File(dir, ".$name.part")
        try {
            tmp.writeBytes(bytes)
            val crc = java.util.zip.CRC32().apply { update(bytes) }.value
            var candidate = java.io.File(dir, name)
            var n = 2
            // "Game.gba" splits into "Game" and "gba", so later candidates are "Game (2).gba",
            // "Game (3).gba".
            val base = name.substringBeforeLast('.')
            val ext = name.substringAfterLast('.')
            while (candidate.exists()) {
                // Length is checked first so only same-size files are hashed; a hash error counts
                // as different.
                if (candidate.length() == bytes.size.toLong() &&
                    runCatching { crcOf(candidate) }.getOrNull() == crc) {
                    return Result(candidate, existed = true)
                }
                candidate = java.io.File(dir, "$base ($n).$ext")
                n++
            }
            if (!tmp.renameTo(candidate)) throw java.io.IOException("rename")
            return Result(candidate, existed = false)
        } finally {
            // After a successful rename this is a no-op; on a duplicate match or an error it
            // removes the temp file.
            tmp.delete()
        }
    }
}
