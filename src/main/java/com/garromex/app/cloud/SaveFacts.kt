package com.garromex.app.cloud

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.save.Gen3SaveFile
import com.garromex.app.companion.data.save.Gen3SaveFormat
import java.security.MessageDigest

/** What a save file says about itself. */
class SaveFacts(
    /** Hash of the data region only (see [dataLength]). */
    val sha1: String,
    val size: Int,
    val blank: Boolean,
    /** Set only when the parser failed on a save of a known format. */
    val unreadable: Boolean,
    val summary: SaveSummary?,
) {
    companion object {
        /** Bytes that carry data; sizes over 512 are cut down to a whole
         * number of 512-byte pages. */
        fun dataLength(size: Int): Int =
            if (size > 512) size - size % 512 else size

        /**
         * Bytes past the last whole 512-byte page are not hashed, so 8,193-byte and 8,192-byte
         * copies of the same data match.
         */
        fun sha1Of(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-1")
                .apply { update(bytes, 0, dataLength(bytes.size)) }
                .digest()
                .joinToString("") { "%02x".format(it) }

        /** A fully-blank cartridge ($FF or $00 throughout). */
        fun isBlank(bytes: ByteArray): Boolean {
            val n = dataLength(bytes.size)
            if (n == 0) return true
            // The first byte sets the fill value, so a mix of $FF and $00 is not blank.
            val b = bytes[0]
            if (b != 0xFF.toByte() && b != 0x00.toByte()) return false
            for (i in 0 until n) if (bytes[i] != b) return false
            return true
        }

        fun read(bytes: ByteArray, gameCode: String?, retail: Boolean): SaveFacts {
            val blank = isBlank(bytes)
            val format = Gen3SaveFormat.forGameCode(gameCode)
            var summary: SaveSummary? = null
            var unreadable = false
            // Only a known, non-blank save of at least 0x1C000 bytes is parsed; otherwise summary
            // is null and unreadable false.
            if (format != null && !blank && bytes.size >= 0x1C000) {
                when (val parsed = Gen3SaveFile.parse(bytes, format)) {
                    is Gen3SaveFile.Parsed.Ok -> summary = gen3Summary(parsed.save, retail)
                    is Gen3SaveFile.Parsed.Failed -> unreadable = true
                }
            }
            return SaveFacts(sha1Of(bytes), bytes.size, blank, unreadable, summary)
        }

        private fun gen3Summary(s: Gen3SaveFile, retail: Boolean): SaveSummary {
            val sb = s.saveBlock2
            // First of the eight badge flags for each game.
            val badgeFlags = when (s.format) {
                Gen3SaveFormat.FIRERED_LEAFGREEN -> 0x820
                Gen3SaveFormat.EMERALD -> 0x867
                Gen3SaveFormat.RUBY_SAPPHIRE -> 0x807
                else -> null
            }
            // Count the badge flags that are set in save block 1.
            val badges = if (!retail || badgeFlags == null) null
                else (0 until 8).count { bit ->
                    val flag = badgeFlags + bit
                    // Flag 0x823 is bit 3 of byte flagsOff + 0x104; bytes past save block 1 count
                    // as unset.
                    val b = s.format.flagsOff + flag / 8
                    b < s.saveBlock1.size && s.saveBlock1.u8(b) shr flag % 8 and 1 == 1
                }
            // playMinutes is the u16 at 0x0E times 60 plus the byte at 0x10, so 12 and 34 give
            // 754.
            return SaveSummary(
                trainer = Gen3Text.decode(sb, 0x00, 7).trim().takeIf { it.isNotEmpty() },
                trainerId = sb.u32(0x0A),
                playMinutes = sb.u16(0x0E) * 60 + sb.u8(0x10),
                badges = badges,
                // Pokédex counts are read for retail games only.
                dexSeen = if (retail) bits(sb, 0x5C, 0x0182) else null,
                dexCaught = if (retail) bits(sb, 0x28, 0x0182) else null,
                saveCounter = s.counter,
            )
        }

        private fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF
        private fun ByteArray.u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
        /**
         * Returned as a Long, so it is never negative.
         */
        private fun ByteArray.u32(i: Int) = (u16(i).toLong() or (u16(i + 2).toLong() shl 16))

        /**
         * Bits run from each byte's low bit; 0x182 bits span 49 bytes from base.
         */
        private fun bits(d: ByteArray, base: Int, bits: Int): Int =
            (0 until bits).count { d.u8(base + it / 8) shr it % 8 and 1 == 1 }
    }
}
