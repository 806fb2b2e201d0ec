package com.garromex.app.companion.data

import okio.Path

/**
 * The maps open for flight: per save, the maps seen so far, seeded from the ROM's map graph and the
 * visited fly towns, and sent as a bitset.
 */
object FlightArea {
  const val BYTES: Int = 8192 // one bit per 16-bit map id
  const val TRAINER_FLAGS_START: Int = 0x500 // flag of trainer 0
  private const val MAX_TRAINER: Int = 1024 // trainer indices 1..1023 watched
  private const val OBJECT_TEMPLATE = 24 // struct ObjectEventTemplate
  private const val ROM_START = 0x08000000L
  private const val ROM_END = 0x0A000000L

  class MapInfo(val id: Int, val connections: List<Int>, val trainers: List<Int>)

  /** Map id as `(group shl 8) or num`. */
  fun id(m: ScenicFly.MapId): Int = (m.group shl 8) or m.num

  /** Pack ids into a [BYTES]-long bitset: bit `id and 7` of byte `id ushr 3`. */
  fun bits(maps: Collection<Int>): ByteArray {
    val b = ByteArray(BYTES)
    // Ids outside 0..65535 are dropped. For example, id 0x0103 (259) sets bit 3 of byte 32.
    for (id in maps) if (id in 0 until BYTES * 8) b[id ushr 3] = (b[id ushr 3].toInt() or (1 shl (id and 7))).toByte()
    return b
  }

  /**
   * [visited] and [known], plus the maps on the non-town paths from one visited town to another,
   * plus maps with a [beaten] trainer that border that set, directly or through other such maps.
   * [noFly] maps are never entered or added.
   */
  fun seed(
    maps: Map<Int, MapInfo>, towns: Set<Int>, visited: Set<Int>, beaten: (Int) -> Boolean,
    noFly: Set<Int> = emptySet(), known: Set<Int> = emptySet(),
  ): Set<Int> {
    val reach = HashSet(visited); reach.addAll(known)
    for (start in visited) {
      if (start !in maps) continue
      // breadth-first from the town; a town ends the path, and a visited one adds the path walked to it
      val parent = HashMap<Int, Int>(); parent[start] = start
      val stack = ArrayDeque<Int>(); stack.add(start)
      while (stack.isNotEmpty()) {
        val cur = stack.removeFirst()
        val adj = maps[cur]?.connections ?: continue
        for (next in adj) {
          // parent doubles as the visited set, so each map keeps the first parent that reached it.
          // That gives one shortest path per town.
          if (next in parent || next in noFly || !maps.containsKey(next)) continue
          parent[next] = cur
          // The walk back adds only the maps between the two towns. The start is already in reach
          // as a visited town, and so is the target. An unvisited town just ends the path.
          if (next in towns) { if (next in visited) { var p = cur; while (p != start) { reach.add(p); p = parent.getValue(p) } } }
          else stack.add(next)
        }
      }
    }
    // maps with a beaten trainer join in waves, each wave tested against the grown reach
    val beatenMaps = maps.values.filter { it.id !in reach && it.id !in noFly && it.trainers.any(beaten) }.map { it.id }.toMutableSet()
    while (true) {
      val wave = beatenMaps.filter { id -> maps.getValue(id).connections.any { it in reach } }
      // Removing each wave keeps a map from being added twice. The loop ends on the first empty
      // wave.
      reach.addAll(wave); beatenMaps.removeAll(wave.toSet())
      if (wave.isEmpty()) break
    }
    return reach
  }

  /**
   * Save key: CRC32 of the first 14 bytes of save block 2, byte 9 left out, as hex. Null when the
   * block pointer lies outside 0x02000000..0x03FFFFFF or the bytes are all 0 or all 0xFF.
   */
  fun saveKey(f: FlightFns, read: (Long, Int) -> ByteArray): String? {
    val sbPtr = if (f.saveBlockStatic) f.saveBlock2Ptr else {
      // The save block pointer is read as a little-endian 32-bit word.
      val p = read(f.saveBlock2Ptr, 4); var r = 0L; for (i in 0..3) r = r or ((p[i].toLong() and 0xFF) shl (8 * i)); r
    }
    if (sbPtr !in 0x02000000L until 0x04000000L) return null
    val b = read(sbPtr, 14) // byte 9 is left out of the key
    val sig = b.copyOfRange(0, 9) + b.copyOfRange(10, 14)
    if (sig.all { it.toInt() == 0 } || sig.all { it.toInt() == -1 }) return null
    return crc32(sig).hex()
  }

  /**
   * Keeps the seen maps of the current save and the size last sent.
   */
  class Keeper(private val dir: Path, private val romKey: String) {
    private var key: String? = null
    @Volatile private var seen: SeenMaps? = null
    private var maps: Map<Int, MapInfo>? = null
    private var sent = -1

    /** Makes the next tick send the current map set again. */
    fun resend() { sent = -1 }

    /**
     * One call per poll. Switches the seen set when the save key changes, seeds it once per save
     * from the fly towns, adds the current map when [standing], and returns the bitset when the
     * set's size differs from the one last sent, else null.
     */
    fun tick(fns: FieldItemFns, g: GameCalls, trainerFlags: Boolean, standing: Boolean): ByteArray? {
      val f = fns.flight ?: return null
      val fly = fns.fly ?: return null
      val key = saveKey(f, g::read) ?: return null
      // Maps read from ROM stay cached across saves, because they come from the ROM, not the save.
      if (key != this.key) { this.key = key; seen = SeenMaps.of(dir, romKey, key); sent = -1 }
      val s = seen ?: return null
      if (!s.seeded) {
        val m = maps ?: readMaps(f, g::read).also { maps = it }
        // a town whose fly destination can't be resolved contributes nothing
        fun town(section: Int): Int? = ScenicFly.destination(fly, f, section, g::read)?.first?.let(::id)
        val townsSeen = flyTownSections(fly, g).mapNotNull { town(it) }.toSet()
        val visited = flyVisitedTowns(fly, g).mapNotNull { town(it) }.toSet()
        val beaten: (Int) -> Boolean =
          if (trainerFlags) { { t -> (g.call(fly.flagGet, t + TRAINER_FLAGS_START) and 0xFFL) != 0L } }
          else { { _ -> false } }
        // Passing the stored maps as known lets maps from earlier sessions extend the reach too.
        s.addAll(seed(m, townsSeen, visited, beaten, f.noFly.toSet(), s.maps))
        s.seeded = true
      }
      if (standing) ScenicFly.here(f, g::read)?.let { s.addAll(listOf(id(it.first))) }
      // Within one save the set only grows, so a size change means new maps. sent is reset on a
      // save switch so that the new set is always sent.
      if (s.size == sent) return null
      sent = s.size
      return bits(s.maps)
    }

    /**
     * Before any save key is read, every map is allowed.
     */
    fun allows(m: ScenicFly.MapId): Boolean = seen?.contains(id(m)) ?: true
  }

  /**
   * Reads every map header from ROM: its connections and the trainer ids of its object scripts.
   * Connections are then made two-way.
   */
  fun readMaps(f: FlightFns, read: (Long, Int) -> ByteArray): Map<Int, MapInfo> {
    class Raw(val id: Int, val conns: List<Int>, val scripts: List<ByteArray>)
    fun isRom(p: Long): Boolean = p in ROM_START until ROM_END
    fun isTop(b: Byte): Boolean = b.toInt() and 0xFF == 8 || b.toInt() and 0xFF == 9
    fun u32(addr: Long): Long { val b = read(addr, 4); var r = 0L; for (i in 0..3) r = r or ((b[i].toLong() and 0xFF) shl (8 * i)); return r }
    fun w(b: ByteArray, o: Int): Long { var r = 0L; for (i in 0..3) r = r or ((b[o + i].toLong() and 0xFF) shl (8 * i)); return r }
    val raw = ArrayList<Raw>()
    for (bank in f.mapGroupSizes.indices) {
      // The table pointer is XORed with mapGroupsXor before the ROM range check.
      val table = u32(f.mapGroups + bank * 4L) xor f.mapGroupsXor
      if (!isRom(table)) continue
      // One read covers the whole bank's header pointers.
      val bankBuf = read(table, 4 * f.mapGroupSizes[bank])
      for (idx in 0 until f.mapGroupSizes[bank]) {
        val header = w(bankBuf, idx * 4)
        if (!isRom(header)) continue
        val head = read(header, 16)
        // MapConnections{count, *connections}: 1..16 entries of 12 bytes; directions 1..4 are
        // kept, with the target map's group at +8 and number at +9
        val conns = ArrayList<Int>()
        val cArr = w(head, 12)
        if (isRom(cArr)) {
          val n = u32(cArr).toInt()
          val end = u32(cArr + 4)
          if (n in 1..16 && isRom(end)) {
            val blk = read(end, 12 * n)
            for (i in 0 until n) {
              val o = i * 12
              if (blk[o].toInt() and 0xFF !in 1..4) continue
              // Group at +8 and number at +9 give the id in the same form as id().
              conns.add((((blk[o + 8].toInt() and 0xFF) shl 8) or (blk[o + 9].toInt() and 0xFF)))
            }
          }
        }
        // object events: count byte, then 1..64 templates whose script pointer is at +16;
        // the first 13 bytes of scripts opening with 0x5C are kept
        val scripts = ArrayList<ByteArray>()
        val tArr = w(head, 4)
        if (isRom(tArr)) {
          val n = read(tArr, 1)[0].toInt() and 0xFF
          val arr = u32(tArr + 4)
          if (n in 1..64 && isRom(arr)) {
            val blk = read(arr, n * OBJECT_TEMPLATE)
            for (i in 0 until n) {
              val p = w(blk, i * OBJECT_TEMPLATE + 16)
              if (!isRom(p)) continue
              val s = read(p, 13)
              if (s[0].toInt() and 0xFF == 0x5C) scripts.add(s)
            }
          }
        }
        raw.add(Raw((bank shl 8) or idx, conns, scripts))
      }
    }
    // the trainer id sits at offset 3 when byte 8 holds 8 or 9 more often than byte 7, else at 2
    val top = raw.flatMap { it.scripts }.count { isTop(it[8]) }
    val gate = raw.flatMap { it.scripts }.count { isTop(it[7]) }
    // For example, if byte 8 is 8 or 9 in 40 scripts and byte 7 in 10, the id is read
    // little-endian from bytes 3 and 4.
    val so = if (top > gate) 3 else 2
    val map = HashMap<Int, MapInfo>()
    for (r in raw) map[r.id] = MapInfo(
      r.id, r.conns,
      r.scripts.map { ((it[so + 1].toInt() and 0xFF) shl 8) or (it[so].toInt() and 0xFF) }
        .filter { it in 1 until MAX_TRAINER },
    )
    // add the reverse of every connection
    for (r in raw) for (nb in r.conns) map[nb]?.let { if (r.id !in it.connections) map[nb] = MapInfo(it.id, it.connections + r.id, it.trainers) }
    return map
  }

  /**
   * The seen maps of one save, stored as a sorted `group.num` list that is rewritten atomically
   * whenever the set grows.
   */
  class SeenMaps(private val file: Path) {
    companion object { fun of(dir: Path, romKey: String, key: String): SeenMaps = SeenMaps(dir.resolve("flight-area").resolve("$romKey-$key.txt")) }
    private val lock = Any()
    private val ids = HashSet<Int>()
    /** Seeding from the cart has run for this save. Not persisted. */
    var seeded: Boolean = false
    init {
      runCatching {
        // A non-numeric line throws, which ends loading and keeps the ids read so far.
        if (file.isFile) for (l in file.readLines()) l.trim().split('.').let { p -> if (p.size == 2) ids.add((p[0].toInt() shl 8) or p[1].toInt()) }
      }
    }
    val maps: Set<Int> get() = synchronized(lock) { ids.toSet() }
    fun contains(id: Int): Boolean = synchronized(lock) { id in ids }
    fun addAll(more: Collection<Int>): Boolean = synchronized(lock) {
      ids.addAll(more)
    }.also { if (it) runCatching { file.writeTextAtomically(synchronized(lock) { ids.sorted().joinToString("\n") { id -> "${id shr 8}.${id and 0xFF}" } }) } }
    val size: Int get() = synchronized(lock) { ids.size }
  }
}
