package com.garromex.app.companion.data

/**
 * The Generation-1 starter-Pikachu feed: reads the happiness and mood change tables from ROM
 * and writes the resulting happiness and mood, plus the spawn-state and emotion writes.
 */
class Gen1PikachuItems(
  val playerName: Long,
  val playerId: Long,
  val happiness: Long,
  val mood: Long,
  val emotionModifier: Long,
  val spawnState: Long,
  val happinessTable: Long = 0xF4385L,
  val moods: Long = 0xF43A6L,
) {

  private fun u8(g: GameCalls, l: Long): Int = g.read(l, 1)[0].toInt() and 0xFF

  /** A starter Pikachu is species 84 with the player's own ID and OT name. */
  fun isStarter(g: GameCalls, mon: Long, ot: Long): Boolean = u8(g, mon) == PIKACHU &&
    g.read(mon + 12, 2).contentEquals(g.read(playerId, 2)) && g.read(ot, 5).contentEquals(g.read(playerName, 5))

  /** The (happiness, mood) after change row [which]: the delta is picked by the current happiness
   *  band (<100, <200, else); deltas of 100 and up act as negatives, clamped at 0, the others clamp
   *  at 255. The mood is pulled to the row's target unless 0x80. */
  fun change(g: GameCalls, which: Int): Pair<Int, Int>? {
    // Rows are numbered from 1, and each row has three happiness bytes (one per band) and one mood
    // byte.
    val x = which - 1
    val table = g.rom(happinessTable + 3L * x, 3) ?: return null
    val base = g.rom(moods + x, 1)?.get(0)?.toInt()?.and(0xFF) ?: return null
    val h = u8(g, happiness)
    val b = when { h < 100 -> 0; h < 200 -> 1; else -> 2 }
    val d = table[b].toInt() and 0xFF
    var happy = h + d
    // Example: at h=150, d=0xFB gives 401 − 256 = 145, a drop of 5, while at h=3 the same d gives
    // 254, which is not above 255, so the result is 0; d=10 at h=250 caps at 255.
    happy = if (d < 0x64) minOf(happy, 0xFF) else if (happy > 0xFF) happy - 0x100 else 0 // clamp / wrap
    var m = u8(g, mood)
    if (base != 0x80) {
      // Above 0x80 the target acts as a floor that is waived while an emotion modifier is set, and
      // below 0x80 it acts as a ceiling.
      val ok = if (base > 0x80) m >= base || u8(g, emotionModifier) != 0 else m < base
      if (!ok) m = base
    }
    return happy to m
  }

  /** Writes the (happiness, mood) pair from [change]. */
  fun apply(g: GameCalls, v: Pair<Int, Int>) {
    g.write(happiness, byteArrayOf(v.first.toByte()))
    g.write(mood, byteArrayOf(v.second.toByte()))
  }

  /** Arms a delayed spawn (state 3). */
  fun respawn(g: GameCalls): Boolean = g.write(spawnState, byteArrayOf(SPAWN_DELAYED.toByte()))

  /** Sets the emotion modifier to 5 and the mood to 0x85. */
  fun glad(g: GameCalls) {
    g.write(emotionModifier, byteArrayOf(0x05))
    g.write(mood, byteArrayOf(0x85.toByte()))
  }

  companion object {
    private const val PIKACHU = 84
    const val USED_ITEM = 2 // [change] row: an item was used

    const val USED_TMHM = 5 // [change] row: a TM/HM was used
    private const val SPAWN_DELAYED = 3 // delayed-spawn state
  }

}
