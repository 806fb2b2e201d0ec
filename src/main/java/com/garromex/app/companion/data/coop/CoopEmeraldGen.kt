/*
 * Holds two shared constants; the checksum is a Long so its high bit stays positive.
 */
package com.garromex.app.companion.data.coop

object CoopEmeraldGen {
    const val SURF_BLOB_PIC = 0x4F5418
    const val SURF_BLOB_CRC = 0xF2DF44CDL
}
