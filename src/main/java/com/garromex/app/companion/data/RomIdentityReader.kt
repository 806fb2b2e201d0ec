package com.garromex.app.companion.data

import okio.Buffer
import okio.FileSystem
import okio.HashingSink
import okio.HashingSource
import okio.Path
import okio.Source
import okio.blackholeSink
import okio.buffer

/**
 * Identifies a ROM (GBA, Game Boy / Game Boy Color, NDS) from its header and computes its base
 * hashes, over an (offset, count) byte read plus a streaming `Source`.
 *
 * A read that throws is reported as `null` by [readAt], the same answer a short read gives; the
 * hashes and [readAll] return `null` when the source can't be read.
 */
class RomIdentityReader(
    /** `length` bytes at `offset` (shorter only at EOF); `null` = a sub-file range refused / unreadable. */
    private val readAtSource: (offset: Long, length: Int) -> ByteArray?,
    private val openSource: () -> Source,
) {
    /**
     * A thrown read (IO failure / a cartridge that vanished) means the range isn't knowable → report
     * `null`, the SAME answer a short read or EOF gives.
     */
    private fun readAt(at: Long, count: Int): ByteArray? = runCatching { readAtSource(at, count) }.getOrNull()

    /** One `asciiString` window of 4 bytes off [readAt] — the shared `gameCode`/`ndsGameCode` read. `null` if unreadable/short. */
    private fun code(at: Long): String? = readAt(at, 4)?.takeIf { it.size == 4 }?.let { asciiString(it) }

    fun gameCode(): String? = code(MANUFACTURER_OFFSET.toLong())

    fun ndsGameCode(): String? = code(NDS_CODE_OFFSET.toLong())

    /**
     * Mask to 0..255 because `Byte` is signed: 0x96 would otherwise read as −106.
     */
    fun revision(): Int? = readAt(VERSION_OFFSET.toLong(), 1)?.firstOrNull()?.let { it.toInt() and 0xFF }

    fun ndsRevision(): Int? = readAt(NDS_VERSION_OFFSET.toLong(), 1)?.firstOrNull()?.let { it.toInt() and 0xFF }

    /**
     * The cartridge-header identity bundle — code + version in one read, substrate-agnostic over
     * (offset, count). `null` = unreadable or too short.
     */
    fun header(nds: Boolean = false): Pair<String, Int>? {
        val at = (if (nds) NDS_CODE_OFFSET else MANUFACTURER_OFFSET).toLong()
        // GBA: 0xBC − 0xAC + 1 = 17 bytes. NDS: 0x1E − 0x0C + 1 = 19 bytes. Both cover the 4-char
        // code and the version byte in one read.
        val length = if (nds) NDS_VERSION_OFFSET - NDS_CODE_OFFSET + 1 else VERSION_OFFSET - MANUFACTURER_OFFSET + 1
        val bytes = readAt(at, length) ?: return null
        val versionIndex = if (nds) NDS_VERSION_OFFSET - NDS_CODE_OFFSET else VERSION_OFFSET - MANUFACTURER_OFFSET
        // A read shorter than versionIndex + 1 (16 or 18) can't hold the version byte. The code,
        // being in the first 4 bytes, is then covered too.
        if (bytes.size <= versionIndex) return null
        return asciiString(bytes, 0, 4) to (bytes[versionIndex].toInt() and 0xFF)
    }

    /** `true` when the start of the Nintendo logo sits at 0x104 — the Game Boy / Game Boy Color family. */
    fun isGameBoy(): Boolean {
        val logoStart = readAt(GB_LOGO_OFFSET.toLong(), 4)
        // A short read has a different size, so `contentEquals` is false for it.
        return logoStart != null && logoStart.contentEquals(GB_LOGO_START)
    }

    /** `true` only when the CGB header byte (DMG=0x00, CGB=0x80, CGB-only=0xC0) is 0xC0. */
    fun isGameBoyColor(): Boolean {
        val flag = readAt(HEADER_CGB_FLAG_OFFSET.toLong(), 1)
        // `== true` turns an unreadable byte into `false`. 0x80 (CGB-enhanced) also gives `false`.
        return flag?.firstOrNull()?.let { (it.toInt() and 0xFF) == HEADER_CGB_ONLY } == true
    }

    /**
     * `true` when the two NDS header bytes at 0x15C/0x15D match; `false` on an unreadable header.
     */
    fun isNds(): Boolean {
        val tag = readAt(NDS_HEADER_TAG_OFFSET.toLong(), 2)
        return tag != null && tag.size == 2 &&
            (tag[0].toInt() and 0xFF) == NDS_HEADER_TAG_0 &&
            (tag[1].toInt() and 0xFF) == NDS_HEADER_TAG_1
    }

    /**
     * `true` when a DS ROM's secure area (at the ROM offset stored at header 0x20, if that lies in
     * 0x4000–0x7FFF) does not hold the decrypted signature. `false` on a non-DS / unreadable header.
     */
    fun ndsSecureAreaEncrypted(): Boolean {
        if (!isNds()) return false
        // Little-endian 32-bit ROM offset: bytes 00 40 00 00 give 0x4000.
        val romOffset = readAt(NDS_ROM_OFFSET_FIELD.toLong(), 4)?.takeIf { it.size == 4 }
            ?.let {
                (it[0].toLong() and 0xFF) or ((it[1].toLong() and 0xFF) shl 8) or
                    ((it[2].toLong() and 0xFF) shl 16) or ((it[3].toLong() and 0xFF) shl 24)
            } ?: return false
        // Only offsets 0x4000..0x7FFF are checked; 0x8000 itself is excluded.
        if (romOffset !in NDS_SECURE_AREA_MIN_ROM_OFFSET until NDS_SECURE_AREA_END) return false // out of window
        val secureArea = readAt(romOffset, NDS_SECURE_AREA_MAGIC_LEN)?.takeIf { it.size == NDS_SECURE_AREA_MAGIC_LEN }
            ?: return false
        return !secureArea.contentEquals(DECRYPTED_SECURE_AREA)
    }

    /**
     * A `.nds` shorter than the ROM size its own header declares (at 0x80) is a partial dump.
     * Declared sizes of 16 KiB or less are not checked.
     */
    fun ndsCutShort(): Boolean {
        if (!isNds()) return false
        val romSize = readAt(NDS_ROM_SIZE_FIELD.toLong(), 4)?.takeIf { it.size == 4 }
            ?.let {
                (it[0].toLong() and 0xFF) or ((it[1].toLong() and 0xFF) shl 8) or
                    ((it[2].toLong() and 0xFF) shl 16) or ((it[3].toLong() and 0xFF) shl 24)
            } ?: return false
        // With a declared size above 0x4000, `romSize - 1` is at least 0x4000. A declared size of
        // 0 never reaches a negative read.
        if (romSize <= NDS_SECURE_AREA_MIN_ROM_OFFSET) return false
        // Short iff the last declared byte is unreadable.
        return readAt(romSize - 1, 1)?.size != 1
    }

    /**
     * ROM-family membership test: the GBA header-validation byte (0xB2 == 0x96) OR a Game Boy
     * header (logo) OR an NDS header.
     */
    fun looksLikeRom(): Boolean {
        // Compared as a signed `Byte`, matching `GBA_VALIDATION` (0x96 as −106). An unreadable
        // byte is `null` and falls through to the GB and NDS checks.
        val validationByte = readAt(VALIDATION_OFFSET, 1)?.firstOrNull()
        if (validationByte == GBA_VALIDATION) return true
        return isGameBoy() || isNds()
    }

    /**
     * Header game title at [HEADER_TITLE_OFFSET], 12 bytes: NUL/space-trimmed, `null` if any char
     * is outside 0x20–0x7E.
     */
    fun headerTitle(): String? = cartridgeTitle(HEADER_TITLE_OFFSET.toLong())

    /** NDS cartridge title: 12 bytes at 0x0, same NUL/space/ASCII-trim rules as [headerTitle]. */
    fun ndsTitle(): String? = cartridgeTitle(0L)

    /** Shared path of [headerTitle]/[ndsTitle]: 12 bytes at [at], NUL/space-trimmed, ASCII-printable
     * only (0x20–0x7E, else `null`). */
    private fun cartridgeTitle(at: Long): String? {
        val bytes = readAt(at, 12)?.takeIf { it.size == 12 } ?: return null
        // Trim both pads so the printable band rejects only unwritable bytes, not the padding.
        val title = asciiString(bytes).trimEnd('\u0000', ' ')
        // This test runs after trimming only trailing pads. A NUL before real text is below 0x20
        // and rejects the whole title. An all-padding title returns "" rather than `null`.
        if (title.any { it < 0x20.toChar() || it > 0x7E.toChar() }) return null
        return title
    }

    /** NDS title at 0x0: NUL-padding cut first, trailing spaces trimmed; empty or any char
     * <0x20/≥0x7F → `null`. */
    fun ndsHeaderTitle(): String? {
        val bytes = readAt(0L, 12)?.takeIf { it.size == 12 } ?: return null
        // Unlike `ndsTitle`, this cuts at the first NUL, so text after an embedded NUL is dropped
        // instead of rejecting the title.
        val title = asciiString(bytes).substringBefore('\u0000').trimEnd()
        if (title.isEmpty() || title.any { it < 0x20.toChar() || it > 0x7E.toChar() }) return null
        return title
    }

    /** GB/GBC ROM-version byte (0x14C) as an int; `null` if unreadable. */
    fun gameBoyRevision(): Int? = readAt(ROM_VERSION_OFFSET.toLong(), 1)?.firstOrNull()?.let { it.toInt() and 0xFF }

    /**
     * GB/GBC cartridge title at 0x134, NUL/space-trimmed. When the CGB-flag byte (0x143) has its
     * high bit clear it is not a CGB flag, so it is taken as the 16th title char; when the high bit
     * is set (0x80/0xC0) the title is the first 15 bytes. Same unwritable-band guard as
     * [cartridgeTitle], and `null` when empty.
     */
    fun gameBoyTitle(): String? {
        val bytes = readAt(TITLE_OFFSET.toLong(), TITLE_LENGTH) ?: return null
        // With a full 16-byte read and the high bit of byte 0x143 set, stop at 15 bytes;
        // otherwise use every byte read.
        val readLen = if (bytes.size != TITLE_LENGTH || (bytes[HEADER_CGB_FLAG_OFFSET - TITLE_OFFSET].toInt() and 0x80) == 0) {
            bytes.size
        } else {
            TITLE_LENGTH - 1
        }
        // Cut at the first NUL and trim trailing spaces so the printable band rejects only unwritable bytes.
        val title = asciiString(bytes, 0, readLen).substringBefore('\u0000').trimEnd()
        if (title.isEmpty() || title.any { it < 0x20.toChar() || it > 0x7E.toChar() }) return null
        return title
    }

    // =====================================================================================
    // Base hashing
    // =====================================================================================

    /** SHA-1 of the whole source; `null` on a thrown open/read. */
    fun sha1(): String? = digest { HashingSource.sha1(it) }

    /** The complete ROM bytes, read whole; `null` when the source can't be read. */
    fun readAll(): ByteArray? = runCatching { openSource().buffer().use { it.readByteArray() } }.getOrNull()

    /** MD5 of the whole source; `null` on a thrown open/read. */
    fun md5(): String? = digest { HashingSource.md5(it) }

    /** RetroAchievements hash: the NDS scheme for a DS ROM, else the plain MD5. */
    fun raHash(): String? = if (isNds()) ndsRaHash() else md5()

    /** RetroAchievements console id of the ROM this reader identifies. */
    fun raConsole(): Int = when {
        // NDS is tested first and GB next. Anything else, including an unreadable source, is
        // reported as GBA.
        isNds() -> NDS_CONSOLE_ID
        isGameBoy() -> if (isGameBoyColor()) GBC_CONSOLE_ID else GB_CONSOLE_ID
        else -> GBA_CONSOLE_ID
    }

    /**
     * NDS RetroAchievements hash: MD5 over the first 0x160 header bytes, the ARM9 and ARM7 code and
     * the 0xA00-byte icon/title block. A 512-byte prefix recognised by its magic bytes is skipped.
     * `null` when the header is unreadable, ARM9 + ARM7 exceed 16 MiB, or a read fails.
     */
    fun ndsRaHash(): String? = runCatching {
        // Missing bytes past EOF read as zeros.
        fun read(at: Long, count: Int): ByteArray = readAt(at, count)?.copyOf(count) ?: ByteArray(count)

        // Any short read is accepted here and padded below. Only a `null` (refused or thrown read)
        // stops the hash.
        val header = readAt(0L, NDS_RA_HEADER_BYTES) ?: return@runCatching null
        // Padding to 0x200 bytes with zeros keeps every field index and the 0x160-byte header
        // write in bounds. A 0x100-byte file gets zeros at 0x100–0x1FF.
        var headerBytes = header.copyOf(NDS_RA_HEADER_BYTES)

        // `u8`/`u32` read the current `headerBytes`, which is reassigned below. Fields read after
        // the prefix check come from the second header.
        fun u8(i: Int): Int = headerBytes[i].toInt() and 0xFF

        // Little-endian: bytes 00 40 00 00 give 0x4000.
        fun u32(i: Int): Long = u8(i).toLong() or
            (u8(i + 1).toLong() shl 8) or
            (u8(i + 2).toLong() shl 16) or
            (u8(i + 3).toLong() shl 24)

        var offset = 0L
        // When all eight bytes match, the first 0x200 bytes count as a prefix. Every offset below
        // is then shifted by 0x200 and the header is re-read from there.
        if (
            u8(NDS_RA_HEADER_MAGIC_OFFSET_0) == NDS_RA_HEADER_MAGIC_0 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_1) == NDS_RA_HEADER_MAGIC_1 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_2) == NDS_RA_HEADER_MAGIC_2 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_3) == NDS_RA_HEADER_MAGIC_3 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_4) == NDS_RA_HEADER_MAGIC_4 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_5) == NDS_RA_HEADER_MAGIC_5 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_6) == NDS_RA_HEADER_MAGIC_6 &&
            u8(NDS_RA_HEADER_MAGIC_OFFSET_7) == NDS_RA_HEADER_MAGIC_7
        ) {
            offset = NDS_RA_HEADER_BYTES.toLong()
            // `read` pads to 0x200 with zeros, so a file ending inside the second header still
            // yields fixed indexes.
            headerBytes = read(offset, NDS_RA_HEADER_BYTES)
        }

        // These sizes must be read after any header swap above, or they would come from the
        // prefix.
        val arm9Size = u32(NDS_RA_ARM9_SIZE_FIELD)
        val arm7Size = u32(NDS_RA_ARM7_SIZE_FIELD)
        // Each `u32` is at most 0xFFFFFFFF, so the sum can't overflow a Long. Past this cap each
        // size is at most 16 MiB, so `toInt()` stays positive. 0x800000 + 0x800001 = 0x1000001
        // gives `null`.
        if (arm9Size + arm7Size > NDS_RA_MAX_CODE_SIZE) return@runCatching null

        // `blackholeSink()` discards the bytes; only the running MD5 is kept.
        val hashingSink = HashingSink.md5(blackholeSink())
        hashingSink.buffer().use { sink ->
            sink.write(headerBytes, 0, NDS_RA_HASHED_HEADER_END)
            // Offsets stored in the header are relative to the header's own start, hence `+
            // offset`. Bytes past EOF hash as zeros.
            sink.write(read(u32(NDS_RA_ARM9_ROM_OFFSET_FIELD) + offset, arm9Size.toInt()))
            sink.write(read(u32(NDS_RA_ARM7_ROM_OFFSET_FIELD) + offset, arm7Size.toInt()))
            // The icon/title block is always hashed at its full 0xA00 bytes, zero-padded when
            // short.
            sink.write(read(offset + u32(NDS_RA_ICON_TITLE_OFFSET_FIELD), NDS_RA_ICON_TITLE_SIZE))
            sink.flush()
            // The flush pushes the buffered bytes into the hashing sink before the digest is
            // taken. The hash is read before `use` closes the sink.
            hashingSink.hash.hex()
        }
    }.getOrNull()

    /** Open a stream via [hashing], drain it in 64 KiB chunks (the throwaway sink), return the hex digest. `null` on failure. */
    private fun digest(hashing: (Source) -> HashingSource): String? = runCatching {
        hashing(openSource()).use { hashed ->
            // Drain through a `Buffer` that is cleared after every read: the hash accumulates per
            // `read`, and the whole ROM is never held in memory.
            val sink = Buffer()
            // `1L shl 16` = 65 536 bytes per read. `-1` marks the end of the source.
            while (hashed.read(sink, 1L shl 16) != -1L) sink.clear()
            hashed.hash.hex()
        }
    }.getOrNull()

    // Header offsets; fields past EOF (a truncated drop) read short → null, never a crash.
    companion object {
        // Each offset read opens its own read-only handle and closes it after that one read.
        fun forPath(path: Path): RomIdentityReader = RomIdentityReader(
            { offset, count -> FileSystem.SYSTEM.openReadOnly(path).use { it.readUpTo(offset, count) } },
            { FileSystem.SYSTEM.source(path) },
        )

        private const val MANUFACTURER_OFFSET = 0xAC // the 4-char game code (Game Pak Code)
        private const val VERSION_OFFSET = 0xBC // the ROM-version byte

        /** GBA header-validation byte at 0xB2, fixed at 0x96. */
        private const val VALIDATION_OFFSET = 0xB2L
        private const val GBA_VALIDATION: Byte = 0x96.toByte()

        /** GBA header title (12 bytes). */
        private const val HEADER_TITLE_OFFSET = 0xA0

        /** NDS: the 4-char ASCII game code (e.g. "ASME"), at 0x0C. */
        private const val NDS_CODE_OFFSET = 0x0C

        /** NDS ROM-revision byte. */
        private const val NDS_VERSION_OFFSET = 0x1E

        /** Start of the Nintendo logo at [GB_LOGO_OFFSET]: `CE ED 66 66`. */
        private val GB_LOGO_START = byteArrayOf(0xCE.toByte(), 0xED.toByte(), 0x66, 0x66)

        private const val GB_LOGO_OFFSET = 0x104

        /** CGB flag byte: 0x80 = CGB-enhanced, 0xC0 = CGB-only, 0x00 = no colour mode (DMG). */
        private const val HEADER_CGB_FLAG_OFFSET = 0x143
        private const val HEADER_CGB_ONLY = 0xC0

        /** GB/GBC ROM-version byte. */
        private const val ROM_VERSION_OFFSET = 0x14C

        /** NDS header bytes 0x56 0xCF expected at 0x15C/0x15D. */
        private const val NDS_HEADER_TAG_OFFSET = 0x15C
        private const val NDS_HEADER_TAG_0 = 0x56
        private const val NDS_HEADER_TAG_1 = 0xCF

        // The secure-area window and the header fields pointing into it, plus the signature of a
        // decrypted secure area.
        private const val NDS_SECURE_AREA_MIN_ROM_OFFSET = 0x4000L
        private const val NDS_SECURE_AREA_END = 0x8000L
        private const val NDS_ROM_OFFSET_FIELD = 0x20
        private const val NDS_ROM_SIZE_FIELD = 0x80
        private const val NDS_SECURE_AREA_MAGIC_LEN = 8
        private val DECRYPTED_SECURE_AREA = byteArrayOf(
            0xFF.toByte(), 0xDE.toByte(), 0xFF.toByte(), 0xE7.toByte(),
            0xFF.toByte(), 0xDE.toByte(), 0xFF.toByte(), 0xE7.toByte(),
        )

        /** GB title window: title 0x134–0x142 plus the CGB-flag byte 0x143, read in one go. */
        private const val TITLE_OFFSET = 0x134
        private const val TITLE_LENGTH = 16

        // The same 0x200 is both the header length read and the shift applied when the prefix is
        // detected.
        private const val NDS_RA_HEADER_BYTES = 0x200
        private const val NDS_RA_HEADER_MAGIC_OFFSET_0 = 0x00
        private const val NDS_RA_HEADER_MAGIC_OFFSET_1 = 0x01
        private const val NDS_RA_HEADER_MAGIC_OFFSET_2 = 0x02
        private const val NDS_RA_HEADER_MAGIC_OFFSET_3 = 0x03
        private const val NDS_RA_HEADER_MAGIC_OFFSET_4 = 0xB0
        private const val NDS_RA_HEADER_MAGIC_OFFSET_5 = 0xB1
        private const val NDS_RA_HEADER_MAGIC_OFFSET_6 = 0xB2
        private const val NDS_RA_HEADER_MAGIC_OFFSET_7 = 0xB3
        private const val NDS_RA_HEADER_MAGIC_0 = 0x2E
        private const val NDS_RA_HEADER_MAGIC_1 = 0x00
        private const val NDS_RA_HEADER_MAGIC_2 = 0x00
        private const val NDS_RA_HEADER_MAGIC_3 = 0xEA
        private const val NDS_RA_HEADER_MAGIC_4 = 0x44
        private const val NDS_RA_HEADER_MAGIC_5 = 0x46
        private const val NDS_RA_HEADER_MAGIC_6 = 0x96
        private const val NDS_RA_HEADER_MAGIC_7 = 0x00
        private const val NDS_RA_HASHED_HEADER_END = 0x160
        private const val NDS_RA_MAX_CODE_SIZE = 0x1000000L // 16 MiB of ARM9 + ARM7 code
        private const val NDS_RA_ARM9_ROM_OFFSET_FIELD = 0x20
        private const val NDS_RA_ARM9_SIZE_FIELD = 0x2C
        private const val NDS_RA_ARM7_ROM_OFFSET_FIELD = 0x30
        private const val NDS_RA_ARM7_SIZE_FIELD = 0x3C
        private const val NDS_RA_ICON_TITLE_OFFSET_FIELD = 0x68
        private const val NDS_RA_ICON_TITLE_SIZE = 0xA00
        private const val NDS_CONSOLE_ID = 18
        private const val GBA_CONSOLE_ID = 5
        private const val GB_CONSOLE_ID = 4
        private const val GBC_CONSOLE_ID = 6
    }
}
