package com.garromex.app.companion.data

/**
 * Signature of one code: the bytes expected at an anchor offset, plus the
 * code's total length and CRC-32.
 */
class CodeSig(
    val anchor: Int,        // anchor offset within a code
    val anchorBytes: String,// hex of the bytes expected at the anchor
    val length: Int,        // total length
    val crc: Long,          // CRC-32 checksum
)
