/*
 * Recognises a cover image as PNG, JPEG or WebP from its leading bytes alone and reads its pixel
 * width and height without decoding the picture. of tries each format in turn using private
 * readers that treat bytes as unsigned, and any truncated or unrecognised header yields null. fits
 * then bounds the sides, and TYPES lists the three MIME strings that of can return.
 */
package com.garromex.app.cloud

/**
 * 封面图可能是 PNG/JPEG/WebP 图片，
 *  这里只读文件头部的字节来识别图片类型与尺寸。
 */
data class CoverImage(val type: String, val width: Int, val height: Int) {
    /**
     * A zero side or a side clamped by toSide falls outside the range, so 4096x100 fails and
     * 2048x2048 passes.
     */
    val fits: Boolean get() = width in 1..2048 && height in 1..2048

    companion object {
        /** 允许的 MIME 类型。 */
        val TYPES = listOf("image/png", "image/jpeg", "image/webp")

    /** 从头部识别图片；无法识别则返回 null。 */
        fun of(b: ByteArray): CoverImage? {
            // PNG —— 8 字节签名 + IHDR（data length 4 B, "IHDR" 4 B, width 4 B, height 4 B）。
            if (b.size >= 33 && b.u(0) == 0x89 && b.hasTag(1, "PNG\r\n\u001a\n") && b.be32(8) == 13L && b.hasTag(12, "IHDR"))
                // Width and height are the big-endian words after IHDR, and size >= 33 guarantees
                // that bytes 16..23 exist.
                return CoverImage("image/png", b.be32(16).toSide(), b.be32(20).toSide())
            // JPEG —— FFD8 + 遍历段，直到 SOF 段读出尺寸。
            if (b.size >= 4 && b.u(0) == 0xFF && b.u(1) == 0xD8 && b.u(2) == 0xFF) {
                // Scanning starts after the two start bytes, and each step needs four bytes for
                // the marker and the length.
                var i = 2
                while (i + 4 <= b.size) {
                    if (b.u(i) != 0xFF) return null
                    val m = b.u(i + 1)
                    // A repeated 0xFF byte is padding, so the scan moves one byte and reads the
                    // marker again.
                    if (m == 0xFF) { i++; continue }
                    // These markers have no length field, so only their two bytes are skipped.
                    if (m == 0xD8 || m == 0x01 || m in 0xD0..0xD7) { i += 2; continue }
                    if (m == 0xD9 || m == 0xDA) return null
                    val len = b.be16(i + 2)
                    // Because i then advances by 2 + len, a length under 2 cannot cover its own
                    // field and is rejected.
                    if (len < 2) return null
                    if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                        // Reading the width at i+7 needs byte i+8; height comes first in this
                        // segment.
                        if (i + 9 > b.size) return null
                        return CoverImage("image/jpeg", b.be16(i + 7), b.be16(i + 5))
                    }
                    // For example, i = 2 and len = 16 moves the scan to 20.
                    i += 2 + len
                }
                return null
            }
            // 带 "RIFF" 头的 WEBP —— VP8 / VP8L / VP8X。
            if (b.size >= 30 && b.hasTag(0, "RIFF") && b.hasTag(8, "WEBP")) {
                // Both sides are 16-bit little-endian values with the top two bits masked off,
                // keeping 14 bits.
                if (b.hasTag(12, "VP8 ") && b.u(23) == 0x9D && b.u(24) == 0x01 && b.u(25) == 0x2A)
                    return CoverImage("image/webp", b.le16(26) and 0x3FFF, b.le16(28) and 0x3FFF)
                if (b.hasTag(12, "VP8L") && b.u(20) == 0x2F) {
                    // The low 14 bits hold width minus one and the next 14 hold height minus one,
                    // so 99 in the low bits gives width 100.
                    val v = b.u(21).toLong() or (b.u(22).toLong() shl 8) or
                        (b.u(23).toLong() shl 16) or (b.u(24).toLong() shl 24)
                    return CoverImage("image/webp", (v and 0x3FFF).toInt() + 1, ((v ushr 14) and 0x3FFF).toInt() + 1)
                }
                if (b.hasTag(12, "VP8X"))
                    // Both 24-bit values are stored minus one, and size >= 30 covers the read
                    // ending at byte 29.
                    return CoverImage("image/webp", b.le24(24) + 1, b.le24(27) + 1)
            }
            // A RIFF/WEBP file whose first chunk is none of the three also ends up here.
            return null
        }

        private fun ByteArray.u(i: Int): Int = this[i].toInt() and 0xFF                    // 无符号字节
        private fun ByteArray.be16(i: Int) = (u(i) shl 8) or u(i + 1)                           // 大端 16 位
        private fun ByteArray.be32(i: Int) = (u(i).toLong() shl 24) or (u(i + 1).toLong() shl 16) or
            (u(i + 2).toLong() shl 8) or u(i + 3).toLong()                         // 大端 32 位
        private fun ByteArray.le16(i: Int) = u(i) or (u(i + 1) shl 8)                           // 小端 16 位
        private fun ByteArray.le24(i: Int) = u(i) or (u(i + 1) shl 8) or (u(i + 2) shl 16)      // 小端 24 位
        /**
         * A tag that would run past the end returns false rather than throwing.
         */
        private fun ByteArray.hasTag(off: Int, s: String): Boolean =
            off + s.length <= size && s.indices.all { u(off + it) == s[it].code }

        /**
         * Clamping keeps large PNG sides from wrapping to negative values, and fits then rejects
         * them.
         */
        private fun Long.toSide(): Int = if (this > Int.MAX_VALUE) Int.MAX_VALUE else toInt()
    }
}
