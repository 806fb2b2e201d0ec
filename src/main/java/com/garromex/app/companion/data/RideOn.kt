package com.garromex.app.companion.data

/**
 * Puts the player on a ride-on vehicle: rebuilds the bike strips in the ROM so each frame shows
 * the rider on the vehicle's art, and builds the vehicle's own sprite.
 */
object RideOn {

  /** Size of a [Sprite]'s frame data: three 1 KiB views, 12 smoke frames of 64 bytes, 8 tail bytes. */
  const val BYTES = 3848

  /** Most smoke frames a [Sprite] carries. */
  const val SMOKE_FRAMES = 12

  /** Which of the three views each frame of a strip shows. */
  private val NINE = listOf(0, 1, 2, 0, 0, 1, 1, 2, 2)

  /** The acro bike's strip: [NINE], then further frames mapped through it. */
  private val ACRO: List<Int> = NINE + listOf(0, 3, 0, 4, 1, 5, 1, 6, 2, 7, 2, 8, 3, 4, 5, 6, 7, 8).map { NINE[it] }

  /** Colour the vehicle's leg pixels are matched to in the player's palette. */
  private const val LEG = 0x0039397B

  /**
   * The look is returned unchanged for BIKE, when no player palette is found, or when no strip
   * could be rebuilt.
   */
  fun withAppearance(scan: PlayerLook.Scan, me: LookChar, look: PlayerLook.Patch?, vehicle: RideVehicle): PlayerLook.Patch? {
    if (vehicle == RideVehicle.BIKE) return look
    val pal = look?.playerPal ?: scan.data(me, LookPart.OW_PAL) ?: return look
    // Build on top of the blocks the look already writes.
    val under = look?.blocks.orEmpty().map { it.off to it.data }
    // Any failure while rebuilding is logged and yields no strips, so the look stays as it was.
    val bikes = runCatching { writes(scan, me, under, pal, vehicle) }.recoverCatching {
      Logs.w("ride on", it); emptyList()
    }.getOrDefault(emptyList())
    if (bikes.isEmpty()) return look
    // The rebuilt strips are listed after the look's own blocks.
    return PlayerLook.Patch(PlayerLook.merge(scan.rom, under + bikes), look?.palettes ?: emptyList(), look?.playerPal, sprite(vehicle))
  }

  /** The bike strips each engine carries. */
  private fun parts(engine: LookEngine): List<LookPart> = when (engine) {
    LookEngine.FIRERED -> listOf(LookPart.FR_BIKE)
    else -> listOf(LookPart.EM_MACH_BIKE, LookPart.EM_ACRO_BIKE)
  }

  /**
   * Each bike strip found in the ROM, rebuilt: the rider's three views are decoded from the strip
   * (with [under] applied over it) and every frame is redrawn with the vehicle's art.
   */
  fun writes(
    scan: PlayerLook.Scan,
    me: LookChar,
    under: List<Pair<Int, ByteArray>>,
    pal: ByteArray,
    vehicle: RideVehicle,
  ): List<Pair<Int, ByteArray>> {
    val art = vehicle.art ?: return emptyList()
    val leg = nearest(pal, LEG)
    val out = ArrayList<Pair<Int, ByteArray>>()
    for (part in parts(me.engine)) {
      // The acro strip has 27 frames: the nine of NINE, then 18 more.
      val frames = if (part == LookPart.EM_ACRO_BIKE) ACRO else NINE
      for (hit in scan.hitsOf(me, part)) {
        val off = hit.toInt()
        val size = frames.size * part.frameBytes
        // A strip that would run past the end of the ROM is skipped.
        if (off + size > scan.rom.size) continue
        val mine = scan.rom.copyOfRange(off, off + size)
        // Overlay whatever of the earlier blocks overlaps this strip.
        for ((boff, block) in under) {
          // Example: a 0x400-byte block at 0x100 and a strip at 0x300 overlap in 0x300..0x500, so
          // 0x200 bytes from block index 0x200 land at strip index 0.
          val lo = maxOf(boff, off); val hi = minOf(boff + block.size, off + size)
          if (lo < hi) block.copyInto(mine, lo - off, lo - boff, hi - boff)
        }
        // Frames 0, 1 and 2 hold views 0, 1 and 2, since both strips start with NINE.
        val views = (0..2).map { decode(mine, it) }
        val sheet = ByteArray(size)
        frames.withIndex().forEach { (k, v) -> encode(compose(views[v], art, v, leg), sheet, k) }
        out += off to sheet
      }
    }
    return out
  }

  /** One view of the rider on the vehicle: leg pixels take [leg], masked pixels and rows below the cut are cleared. */
  internal fun compose(rider: IntArray, art: RideVehiclesGen.Art, view: Int, leg: Int): IntArray {
    val map = art.views[view]; val stem = art.cut[view]
    return IntArray(64 * 16) { i ->
      val v = map[i].toInt()
      // The leg flag 0x80 is tested first, so it wins over the mask and the cut; i / 0x20 is the
      // pixel row of the 32×32 image.
      when {
        v and 0x80 != 0 -> leg
        v and 0x40 != 0 && v and 0xF != 0 -> 0
        i / 0x20 > stem -> 0
        else -> rider[i]
      }
    }
  }

  fun sprite(vehicle: RideVehicle): Sprite? {
    val art = vehicle.art ?: return null
    val m = ByteArray(BYTES)
    for (v in 0 until 3) {
      val le = art.views[v]
      // Leg-flagged pixels are left clear here because the rider strip draws them; each view is
      // 32×64 pixels packed into 0x400 bytes.
      val tiles = IntArray(64 * 32) { if (it < le.size && le[it].toInt() and 0x80 == 0) le[it].toInt() and 0xF else 0 }
      // Pack two 4-bit pixels per byte in tile order.
      for (ty in 0 until 32) for (tx in 0 until 32) {
        val x = (ty % 4) * 8 + (tx % 4) * 2; val y = (ty / 4) * 8 + tx / 4
        val t = y * 32 + x
        m[v * 0x400 + ty * 32 + tx] = (tiles[t] or (tiles[t + 1] shl 4)).toByte()
      }
    }
    // Each smoke frame is 0x80 one-pixel bytes (16×8). A partial last frame is dropped, and unused
    // slots stay zero.
    val smoke = minOf(SMOKE_FRAMES, art.smoke.size / 0x80)
    for (f in 0 until smoke) for (ty in 0 until 2) for (tx in 0 until 32) {
      val x = ty * 8 + (tx % 4) * 2; val y = tx / 4
      fun nib(px: Int) = art.smoke[f * 0x80 + y * 16 + px].toInt() and 0xF
      m[0xC00 + f * 0x40 + ty * 32 + tx] = (nib(x) or (nib(x + 1) shl 4)).toByte()
    }
    // Exhaust positions; missing ones are marked with 0x80.
    for (x in 0 until 6) m[0xF00 + x] = art.exhaust.getOrElse(x) { -128 }.toByte()

    // RGB888 to the 15-bit BGR palette, colour 0 left clear.
    val pal = ByteArray(0x20)
    // Entries past the sixteenth are ignored.
    for (i in 1 until art.palette.size.coerceAtMost(16)) {
      val c = art.palette[i]
      // Example: 0xFF8040 gives red 31, green 16 and blue 8, so 31 | 16 shl 5 | 8 shl 10 = 0x221F,
      // stored low byte first.
      val bgr = ((c shr 19) and 0x1F) or (((c shr 11) and 0x1F) shl 5) or (((c shr 3) and 0x1F) shl 10)
      pal[i * 2] = bgr.toByte(); pal[i * 2 + 1] = (bgr ushr 8).toByte()
    }
    return Sprite(m, pal, art.width)
  }

  /** 16 tall: 32 bytes a tile-row, two tiles across. */
  internal fun decode(sheet: ByteArray, k: Int): IntArray {
    // Frame k starts at k * 0x200. Sixteen 8×8 tiles of 32 bytes, four across, make a 32×32 image;
    // the low nibble is the left pixel.
    val t = IntArray(64 * 16); val b = k * 0x200
    for (r in 0 until 16) for (c in 0 until 32) {
      val v = sheet[b + r * 32 + c].toInt()
      val x = (r % 4) * 8 + (c % 4) * 2; val y = (r / 4) * 8 + c / 4
      // Masking with 0xFF first keeps a negative byte from shifting in sign bits.
      t[y * 32 + x] = v and 0xF; t[y * 32 + x + 1] = (v and 0xFF) ushr 4
    }
    return t
  }

  private fun encode(px: IntArray, sheet: ByteArray, k: Int) {
    // The exact inverse of decode.
    val b = k * 0x200
    for (r in 0 until 16) for (c in 0 until 32) {
      val x = (r % 4) * 8 + (c % 4) * 2; val y = (r / 4) * 8 + c / 4
      sheet[b + r * 32 + c] = (px[y * 32 + x] or (px[y * 32 + x + 1] shl 4)).toByte()
    }
  }

  /** The nearest of the palette's colours 1-15 by weighted distance; 0 stays 0. */
  internal fun nearest(pal: ByteArray, rgb: Int): Int {
    if (rgb == 0) return 0
    val r = (rgb shr 16) and 255; val g = (rgb shr 8) and 255; val b = rgb and 255
    // Starting at 1 keeps colour 0 out of the result; ties keep the lower index.
    var best = 1; var bestDist = Int.MAX_VALUE
    for (i in 1 until 16) {
      val c = (pal[i * 2].toInt() and 255) or ((pal[i * 2 + 1].toInt() and 255) shl 8)
      // Channels are 5 bits, red lowest, scaled by 8 to compare with 8-bit values; the weights
      // favour green, then red.
      val dr = ((c and 31) shl 3) - r; val dg = (((c shr 5) and 31) shl 3) - g; val db = (((c shr 10) and 31) shl 3) - b
      val d = dr * dr * 3 + dg * dg * 4 + db * db * 2
      if (d < bestDist) { bestDist = d; best = i }
    }
    return best
  }

  class Sprite(val frames: ByteArray, val pal: ByteArray, val width: Int) {
    /**
     * Compares array contents, not identity.
     */
    fun sameAs(o: Sprite?) = o != null && width == o.width && frames.contentEquals(o.frames) && pal.contentEquals(o.pal)
  }
}
