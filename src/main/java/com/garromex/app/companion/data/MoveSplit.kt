package com.garromex.app.companion.data

/**
 * Physical/special/status category per move id, read from the ROM's move
 * table. Null while no table has been read and checked.
 */
object MoveSplit {
  /**
   * Volatile so that an array set through use() is seen by readers on other threads.
   */
  @Volatile
  var categories: ByteArray? = null
    private set

  fun use(c: ByteArray?) { categories = c }

  /** EXPANSION when the categories are known, GEN3 otherwise. */
  val formula: DamageFormula get() = if (categories != null) DamageFormula.EXPANSION else DamageFormula.GEN3

  fun kind(id: Int): MoveKind? = when (categories?.getOrNull(id)?.toInt()) {
    0 -> MoveKind.PHYSICAL
    1 -> MoveKind.SPECIAL
    2 -> MoveKind.STATUS
    else -> null
  }

  // Offset of the packed type/category/power word within a move entry.
  private const val BITS_OFF = 10
  private const val MAX_MOVES = 0x1000
  private const val MIN_CHECKED = 50
  private const val UNKNOWN: Byte = 3

  /**
   * Read the category bits of every known move from the table at [base].
   * A move's category is kept only where the entry's type and power match
   * [moves]; the rest stay UNKNOWN. Returns null unless at least MIN_CHECKED
   * moves were checked and at least 90% of them matched.
   */
  fun read(reader: MemoryReader, base: Long, stride: Int, moves: Map<Int, MoveInfo>): ByteArray? {
    // The word at BITS_OFF needs bytes 10 and 11 of each entry, so the stride must be at least 12.
    if (base <= 0 || stride < 12 || moves.isEmpty()) return null
    val top = (moves.keys.max() + 1).coerceAtMost(MAX_MOVES)
    val raw = runCatching { reader.readCoreMemory(base, stride * top) }.getOrNull() ?: return null
    val out = ByteArray(top) { UNKNOWN }
    var checked = 0
    var hit = 0
    for ((id, info) in moves) {
      // Id 0 and ids at or beyond top are skipped and do not count as checked.
      if (id !in 1 until top) continue
      val off = id * stride
      // Little-endian word: bits 0-4 are the type, 5-6 the category and 7-15 the power. Example:
      // type 10, category 1, power 90 gives 11562.
      val word = (raw[off + BITS_OFF].toInt() and 0xFF) or ((raw[off + BITS_OFF + 1].toInt() and 0xFF) shl 8)
      checked++
      if (word and 0x1F != info.type || word ushr 7 != info.power) continue
      hit++
      out[id] = (word ushr 5 and 3).toByte()
    }
    // Integer form of the 90% rule: 100 checked moves need at least 90 hits.
    return if (checked >= MIN_CHECKED && hit * 10 >= checked * 9) out else null
  }
}
