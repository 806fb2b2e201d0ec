package com.garromex.app.companion.data

/**
 * The Generation-1 sprite decompressor: a run-length bit stream plus the delta/XOR scheme → a
 * w×h tile sprite, the two bit planes interleaved into `w·8 × h·8` pixel indices (0..3).
 */
internal object Gen1Pic {
  /** A decoded sprite: [widthTiles] × [heightTiles] tiles; [pixels] is `w·8` columns × `h·8` rows
   *  of 2-bit colour indices, row-major. */
  class Pic(val widthTiles: Int, val heightTiles: Int, val pixels: IntArray)

  private val DECODE0 = intArrayOf(0x01, 0x32, 0x76, 0x45, 0xFE, 0xCD, 0x89, 0xBA)
  private val DECODE1 = intArrayOf(0xFE, 0xCD, 0x89, 0xBA, 0x01, 0x32, 0x76, 0x45)
  /**
   * The low bit of the previous nybble picks the table, and i selects a nybble within it, high
   * half first.
   */
  private fun nybble(state: Int, i: Int): Int = when (state and 1) {
    0 -> DECODE0[i ushr 1] ushr (if ((i and 1) == 0) 4 else 0) and 0xF
    else -> DECODE1[i ushr 1] ushr (if ((i and 1) == 0) 4 else 0) and 0xF
  }

  /** Decompress the Gen-1 stream at [start]. Returns null on a malformed stream rather
   *  than throwing. */
  fun decompress(rom: ByteArray, start: Int): Pic? {
    try {
      var p = start
      var cur = 0
      var count = 0                                  // bits remaining in [cur]

      fun nextBit(): Int {
        if (count == 0) { cur = rom[p++].toInt() and 0xFF; count = 8 }
        count--
        return cur ushr count and 1
      }

      val descriptor = rom[p++].toInt() and 0xFF
      val w = descriptor ushr 4
      val h = descriptor and 0xF
      // A sprite must be 1..8 tiles in each direction, and any other size is rejected.
      if (w == 0 || h == 0 || w > 8 || h > 8) return null
      val planes = arrayOf(ByteArray(w * h * 8), ByteArray(w * h * 8))
      val rowBytes = h * 8                           // one tile-column, one plane, in bytes
      val planeSize = w * rowBytes

      fun deltaDecode(buf: ByteArray) {
        // Each pixel row is decoded left to right across all tile columns, and the state restarts
        // at 0 for every row.
        for (col in 0 until rowBytes) {
          var v = 0
          for (t in 0 until w) {
            val idx = t * rowBytes + col
            val byte = buf[idx].toInt() and 0xFF
            val hi = nybble(v, byte ushr 4); v = hi
            val lo = nybble(v, byte and 0xF); v = lo
            buf[idx] = (lo or (hi shl 4)).toByte()
          }
        }
      }

      fun bitGroupDecode(buf: ByteArray) {
        var col = 0; var tileCol = 0; var bit = 6
        // The first bit decides whether the plane opens with a zero run or with literal pairs.
        var lastOpRle = nextBit() == 0
        while (tileCol < w) {
          if (lastOpRle) {
            var n = 0; var op = 0
            while (nextBit() == 1) n++
            n++
            repeat(n) { op = op shl 1 or nextBit() }
            // The run length is the n-bit value plus 2^n − 1, so n=1 gives 1..2 and n=2 gives
            // 3..6.
            op += (1 shl n) - 1
            repeat(op) {
              if (tileCol < w) {
                val idx = tileCol * rowBytes + col
                // Zero pairs need no write because the buffers start zeroed, but the position
                // still advances.
                buf[idx] = (buf[idx].toInt() or (0 shl bit)).toByte()
                // A tile column is filled top to bottom one 2-bit pair at a time (bits 6, 4, 2, 0)
                // before moving to the next tile column.
                col++; if (col == rowBytes) { col = 0; if (bit > 0) bit -= 2 else { bit = 6; tileCol++ } }
              }
            }
            lastOpRle = false
          } else { // bitstream of 2-bit chunks
            var op = nextBit(); op = op shl 1 or nextBit()
            // A literal pair of 0 switches back to run mode.
            if (op == 0) lastOpRle = true else {
              val idx = tileCol * rowBytes + col
              buf[idx] = (buf[idx].toInt() or (op shl bit)).toByte()
              col++; if (col == rowBytes) { col = 0; if (bit > 0) bit -= 2 else { bit = 6; tileCol++ } }
            }
          }
        }
      }

      // This bit picks which plane is decoded first, and the XOR modes always apply to the second
      // one, b.
      val flip = nextBit() == 1
      val a = planes[if (flip) 1 else 0]
      val b = planes[if (flip) 0 else 1]
      bitGroupDecode(a)
      // The mode bits sit between the two planes in the stream, so they must be read at this
      // point; the mode is 0, or 1 plus the next bit.
      val order = if (nextBit() == 0) 0 else 1 + nextBit()
      bitGroupDecode(b)
      when (order) {
        0 -> { deltaDecode(planes[0]); deltaDecode(planes[1]) }
        1 -> { deltaDecode(a); for (i in 0 until planeSize) b[i] = (b[i].toInt() xor a[i].toInt()).toByte() }
        else -> { deltaDecode(b); deltaDecode(a); for (i in 0 until planeSize) b[i] = (b[i].toInt() xor a[i].toInt()).toByte() }
      }
      // Interleave into w·8 × h·8 pixels: plane0 bit → low colour bit, plane1 bit → high.
      val px = IntArray(w * 8 * h * 8)
      for (t in 0 until w) for (c in 0 until rowBytes) {
        val i = t * rowBytes + c; val b0 = planes[0][i].toInt(); val b1 = planes[1][i].toInt()
        for (bi in 0 until 8) {
          val sh = 7 - bi
          // Example: w=7, t=2, c=10, bi=3 lands at index 10·56 + 16 + 3 = 579.
          px[c * w * 8 + t * 8 + bi] = ((b1 ushr sh and 1) shl 1) or (b0 ushr sh and 1)
        }
      }
      return Pic(w, h, px)
    } catch (_: Throwable) {
      return null // malformed stream
    }
  }
}
