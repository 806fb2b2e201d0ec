package com.garromex.app.companion.data

/**
 * Maps a (group, num) pair to its MAPSEC by following the ROM's map header
 * pointers. The gMapGroups table is taken from the tables when it checks out,
 * otherwise it is found by scanning the ROM.
 *
 * Each group entry, XOR-ed with the tables' key, points at a u32 table of
 * MapHeader pointers; a header is accepted when its first two words are ROM
 * pointers.
 */
internal object MapSections {

  private const val CONNECTION_DIVE = 5

  /**
   * The (group, num) that this map's dive connection leads to, or null.
   */
  fun diveTarget(g: GuideTables, group: Int, num: Int): Pair<Int, Int>? {
    val base = groupsFor(g).takeIf { it != 0L } ?: return null
    val h = header(g, base, group, num) ?: return null
    // header + 12 points at { count, connections* }; each connection is 12 bytes:
    // direction at 0, target group at 8, target num at 9.
    val blockPtr = u32le(rd(h + 12, 4), 0)
    if (!Gfx.inRom(blockPtr)) return null
    val block = rd(blockPtr, 8)
    val w = u32le(block, 0).toInt()
    val map = u32le(block, 4)
    // A count outside 1..16 or an off-ROM list is treated as no connection table. For example, w =
    // 3 reads 36 bytes.
    if (w !in 1..16 || !Gfx.inRom(map)) return null
    val beh = rd(map, w * 12)
    for (i in 0 until w) {
      if (beh[i * 12].toInt() and 0xFF != CONNECTION_DIVE) continue
      val lo = beh[i * 12 + 8].toInt() and 0xFF
      val hi = beh[i * 12 + 9].toInt() and 0xFF
      // Only the first dive connection is returned, and any later ones are ignored.
      return lo to hi
    }
    return null
  }

  fun mapsec(g: GuideTables, group: Int, num: Int): Int? {
    val base = groupsFor(g).takeIf { it != 0L } ?: return null
    return runCatching {
      val h = header(g, base, group, num) ?: return@runCatching null
      // The map section id sits at offset 20 of the header: a byte, or an LE word
      // on tables with wide ids.
      val ms = rd(h + 20, 2)
      // Two bytes are read either way, and narrow tables use only the first. An alternate group
      // with byte 0x10 reports 0x110.
      val v = if (g.mapSecWide) u16le(ms, 0) else ms[0].toInt() and 0xFF
      // Groups in the alternate range use section ids offset by 0x100.
      if (g.altMapSecGroups?.contains(group) == true) v + 0x100 else v
    }.getOrNull()
  }

  /** True when a map group table was found for these tables. */
  fun known(g: GuideTables): Boolean = groupsFor(g) != 0L

  private fun header(g: GuideTables, base: Long, group: Int, num: Int): Long? {
    // Group n's pointer is the nth u32 at base, so group 3 sits at base + 12.
    val gHdr = u32le(rd(base + 4L * group, 4), 0)
    // Group pointers are stored XOR-ed with the tables' key.
    val h = g.mapGroupsXor xor gHdr
    if (!Gfx.inRom(h)) return null
    val mh = u32le(rd(h + 4L * num, 4), 0)
    if (!Gfx.inRom(mh)) return null
    val conn = rd(mh, 8)
    return if (Gfx.inRom(u32le(conn, 0)) && Gfx.inRom(u32le(conn, 4))) mh else null
  }

  /** Drops the cached table so the next lookup resolves it again. */
  fun romChanged() {
    synchronized(lock) { cachedFor = null }
  }

  // The table found for the tables last asked about.
  @Volatile private var cachedFor: GuideTables? = null

  /**
   * 0 means no table was found, and lookups then return null.
   */
  @Volatile private var groups: Long = 0L

  // Double-checked locking keeps the hot path a volatile read and serialises the
  // once-per-tables compute.
  private val lock = Any()

  private fun groupsFor(g: GuideTables): Long {
    if (cachedFor == g) return groups
    synchronized(lock) {
      if (cachedFor == g) return groups
      val keys = GuideRomSource.wildMapKeys(g)
      var result = g.mapGroups.takeIf { it != 0L && runCatching { fits(keys, g, it) }.getOrDefault(false) }
      // Fall back to scanning the ROM when the declared address doesn't fit.
      if (result == null) result = runCatching { scan(g) { fits(keys, g, it) } }
          .onFailure { Logs.w("gMapGroups scan failed", it) }.getOrNull()
      // groups is written before cachedFor, so a reader that sees cachedFor == g also sees this
      // value. A failed search stays cached as 0 until romChanged.
      groups = result ?: 0L
      cachedFor = g
      return groups
    }
  }

  /**
   * True when at least nine in ten of the known wild map keys resolve to a
   * plausible map header under this table base.
   */
  private fun fits(keys: Set<Int>, g: GuideTables, base: Long): Boolean {
    // With no keys nothing can be checked, so the declared table and every scan candidate are
    // rejected.
    if (keys.isEmpty()) return false
    var hits = 0
    for (k in keys) {
      // A key holds group in its high byte and num in its low byte, so 0x0305 is group 3, map 5.
      if (runCatching { header(g, base, k shr 8, k and 0xFF) }.getOrNull() != null) hits++
    }
    // This is a 90% test without division: 20 keys need 18 hits.
    return hits * 10 >= keys.size * 9
  }

  // Looks for the longest run of group pointers whose first map header checks out,
  // keeping only candidates that pass the membership test.
  private fun scan(g: GuideTables, fits: (Long) -> Boolean): Long? {
    val win = 0x0100_0000
    val buf = ByteArray(win)
    // Copy the ROM in 64 KiB pages until a read fails or the window is full.
    var off = 0
    while (off < win) {
      val p = runCatching { PokedexSource.reader.readCoreMemory(0x0800_0000L + off, 0x10000) }.getOrNull() ?: break
      p.copyInto(buf, off); off += p.size
    }
    // Reads outside the copied bytes give 0, which romPtr rejects.
    fun word(at: Int) = if (at in 0..off - 4) u32le(buf, at) else 0L
    fun romPtr(v: Long) = v in 0x0800_0000L until 0x0800_0000L + off && v % 4 == 0L
    fun headerOk(v: Long): Boolean {
      if (!romPtr(v)) return false
      val at = (v - 0x0800_0000L).toInt()
      return romPtr(word(at)) && romPtr(word(at + 4))
    }

    var result: Long? = null
    var bestRun = 0
    var va = 0
    while (va < off - 4) {
      // Count consecutive group pointers (up to 60) whose first map header looks valid.
      var stride = 0
      while (stride < 60) {
        val grp = g.mapGroupsXor xor word(stride * 4 + va)
        if (!romPtr(grp) || !headerOk(word((grp - 0x0800_0000L).toInt()))) break
        stride++
      }
      // A candidate needs 20 or more groups and a longer run than the best accepted so far. fits
      // therefore runs only on improvements, and ties keep the lower address.
      if (stride > bestRun && stride >= 20) {
        val cand = 0x0800_0000L + va
        if (fits(cand)) { result = cand; bestRun = stride }
      }
      va += 4
    }
    return result
  }

  private fun rd(addr: Long, n: Int): ByteArray =
    PokedexSource.reader.readCoreMemory(addr, n)
}
