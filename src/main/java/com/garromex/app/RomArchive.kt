package com.garromex.app

import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * ROMs kept in `.zip` or `.7z` archives: the first cartridge image inside
 * (`.gba`, `.gb`, `.gbc`, `.nds`) is the ROM, read in place or unpacked to a
 * cache when the core needs a real file. A plain ROM file is read as it is.
 */
object RomArchive {

    /** Archive kinds read here, by file extension. */
    private val ARCHIVES = setOf("zip", "7z")

    /** Entry extensions taken as the ROM inside an archive. */
    private val ROMS = setOf("gba", "gb", "gbc", "nds")

    /** The ROM inside an archive: its path in the archive and its unpacked size. */
    class Entry(val name: String, val size: Long) {
        /** The entry's extension, lower case ("gba", "nds" ...). */
        val extension: String get() = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }

    /** Whether [file] is a `.zip` or `.7z` archive, by its extension. */
    fun isArchive(file: File): Boolean = file.extension.lowercase() in ARCHIVES

    /** The ROM entry of an archive, or null when it holds none or cannot be read. */
    fun romEntry(archive: File): Entry? = runCatching {
        when (archive.extension.lowercase()) {
            "zip" -> ZipFile(archive).use { z ->
                z.entries().asSequence().firstOrNull { !it.isDirectory && isRomName(it.name) }
                    ?.let { Entry(it.name, it.size) }
            }
            "7z" -> sevenZ(archive).use { z ->
                z.entries.firstOrNull { !it.isDirectory && isRomName(it.name) }
                    ?.let { Entry(it.name, it.size) }
            }
            else -> null
        }
    }.getOrNull()

    private fun isRomName(name: String): Boolean =
        name.substringAfterLast('/').substringAfterLast('.', "").lowercase() in ROMS

    private fun sevenZ(file: File): SevenZFile = SevenZFile.builder().setFile(file).get()

    /**
     * A stream over the ROM's bytes: the file itself, or the ROM entry of an
     * archive. Throws [IOException] when an archive holds no ROM.
     */
    @Throws(IOException::class)
    fun open(rom: File): InputStream {
        if (!isArchive(rom)) return FileInputStream(rom)
        return when (rom.extension.lowercase()) {
            "zip" -> {
                val zip = ZipFile(rom)
                val entry = zip.entries().asSequence().firstOrNull { !it.isDirectory && isRomName(it.name) }
                if (entry == null) {
                    zip.close()
                    throw IOException("no ROM in ${rom.name}")
                }
                // Closing the stream closes the archive too.
                object : FilterInputStream(zip.getInputStream(entry)) {
                    override fun close() {
                        try { super.close() } finally { zip.close() }
                    }
                }
            }
            else -> {
                val z = sevenZ(rom)
                val entry = z.entries.firstOrNull { !it.isDirectory && isRomName(it.name) }
                if (entry == null) {
                    z.close()
                    throw IOException("no ROM in ${rom.name}")
                }
                object : FilterInputStream(z.getInputStream(entry)) {
                    override fun close() {
                        try { super.close() } finally { z.close() }
                    }
                }
            }
        }
    }

    /** The ROM's size: the file's length, or the unpacked size of an archive's ROM entry. */
    @Throws(IOException::class)
    fun romSize(rom: File): Long {
        if (!isArchive(rom)) return rom.length()
        return romEntry(rom)?.size ?: throw IOException("no ROM in ${rom.name}")
    }

    /**
     * [length] bytes of the ROM at [offset], shorter only at its end; null when
     * the ROM cannot be read.
     */
    fun readAt(rom: File, offset: Long, length: Int): ByteArray? = runCatching {
        if (!isArchive(rom)) {
            RandomAccessFile(rom, "r").use { f ->
                val n = (f.length() - offset).coerceIn(0L, length.toLong()).toInt()
                ByteArray(n).also { f.seek(offset); f.readFully(it) }
            }
        } else {
            open(rom).use { input ->
                var skip = offset
                while (skip > 0) {
                    val s = input.skip(skip)
                    if (s <= 0) {
                        if (input.read() < 0) return@use ByteArray(0)
                        skip--
                    } else skip -= s
                }
                input.readNBytes(length)
            }
        }
    }.getOrNull()

    /**
     * The file a core can load: for an archive, its ROM unpacked into
     * [cacheDir] (reused while the archive is unchanged); null for a plain
     * file or an archive without a ROM.
     */
    fun playable(rom: File, cacheDir: File): File? {
        if (!isArchive(rom)) return null
        val entry = romEntry(rom) ?: return null
        val dir = File(cacheDir, "unpacked")
        val key = rom.absolutePath.hashCode().toUInt().toString(16)
        val stamp = "${rom.absolutePath}:${rom.length()}:${rom.lastModified()}".hashCode().toUInt().toString(16)
        val out = File(dir, "$key-$stamp-${entry.name.substringAfterLast('/')}")
        if (out.isFile && out.length() == entry.size) return out
        dir.mkdirs()
        // Other unpacked copies of this archive are stale now.
        dir.listFiles()?.filter { it.name.startsWith("$key-") && it != out }?.forEach { it.delete() }
        return extract(rom, out)
    }

    /**
     * Unpacks the ROM of [archive] into [target], through a temporary file
     * beside it. Returns [target], or null when there is no ROM or the copy failed.
     */
    fun extract(archive: File, target: File): File? {
        val tmp = File(target.path + ".tmp")
        return runCatching {
            open(archive).use { input -> tmp.outputStream().use { input.copyTo(it, 64 * 1024) } }
            target.delete()
            check(tmp.renameTo(target))
            target
        }.getOrElse {
            tmp.delete()
            null
        }
    }

    /** The ROM's name without extension: the ROM entry's for an archive, else the file's. */
    fun baseName(rom: File): String {
        val name = if (isArchive(rom)) romEntry(rom)?.name?.substringAfterLast('/') ?: rom.name else rom.name
        return romFileStem(name)
    }
}
