/*
 * Reads a PNG's width and height from its first 24 bytes. It checks the 8-byte signature and the
 * IHDR chunk type at offsets 12 to 15, then takes the big-endian width at 16 and height at 20. The
 * Path overload returns null on any read failure.
 */
package com.garromex.app.overlay

import okio.FileSystem
import okio.Path
import okio.buffer

object PngInfo {
  private val SIGNATURE = byteArrayOf(
    0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
  )

  fun size(head: ByteArray): Pair<Int, Int>? {
    if (head.size < 24) return null
    if (!SIGNATURE.indices.all { head[it] == SIGNATURE[it] }) return null
    if (head.copyOfRange(12, 16).decodeToString() != "IHDR") return null
    fun u32(i: Int) = (
      (head[i].toInt() and 0xFF shl 24) or
      (head[i + 1].toInt() and 0xFF shl 16) or
      (head[i + 2].toInt() and 0xFF shl 8) or
      (head[i + 3].toInt() and 0xFF)
    )
    return u32(16) to u32(20)
  }

  fun size(file: Path): Pair<Int, Int>? =
    runCatching {
      FileSystem.SYSTEM.source(file).buffer().use { it.readByteArray(24) }
    }.getOrNull()?.let { size(it) }
}
