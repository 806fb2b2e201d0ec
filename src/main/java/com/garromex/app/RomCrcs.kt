package com.garromex.app

import android.content.Context

import java.io.File

/**
 * CRC32s of ROMs, cached on disk so each ROM is read only once.
 */
internal object RomCrcs {
    private var path: RomPatcher.CrcCache? = null

    /** The on-disk cache, created on first touch. */
    @Synchronized
    fun cache(context: Context): RomPatcher.CrcCache =
        path ?: RomPatcher.CrcCache(File(context.applicationContext.filesDir, "rom-crcs.tsv")).also { path = it }

    /** CRC32 (as RomPatcher.crcOf) of [rom], or null if it has never been read. */
    fun cached(context: Context, rom: File): Long? = cache(context).get(rom)

    /**
     * The ROM's CRC32, read once and then cached under [rom]. When [unpacked] is
     * an existing file other than [rom], that file is the one read.
     */
    fun of(context: Context, rom: File, unpacked: File? = null): Long =
        cached(context, rom) ?: run {
            // The entry is always stored under rom, even when the unpacked file is read. An
            // archive's entry therefore holds the CRC of its playable content.
            val file = if (unpacked != null && unpacked != rom && unpacked.isFile) unpacked else rom
            RomPatcher.crcOf(file)
                .also { cache(context).put(rom, it) }
        }

    /** Whether [prepare] still has work to do: always for an archive, otherwise until the CRC is cached. */
    fun needsPrepare(context: Context, rom: File): Boolean =
        RomArchive.isArchive(rom) || cached(context, rom) == null

    /**
     * Reads and caches a ROM's CRC ahead of its first run, from the playable file
     * inside an archive when there is one. Failures are ignored.
     */
    fun prepare(context: Context, rom: File) {
        // If unpacking fails, unpacked is null and the archive file itself is read and cached.
        val unpacked = runCatching { RomArchive.playable(rom, context.cacheDir) }.getOrNull()
        runCatching { of(context, rom, unpacked) }
    }

    /** Whether a ROM is larger than 64 MiB. */
    fun isBig(rom: File): Boolean = rom.length() > 64L shl 20
}
