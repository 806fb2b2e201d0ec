package com.garromex.app.companion.data

class Gen2BossTables(raw: List<String>) {
  class Mon(val level: Int, val species: Int, val item: Int, val moves: List<Int>)

  private val lines: List<List<String>>
  val teams: Map<Int, List<Mon>>
  private val keys: Map<String, Int>

  init {
    lines = raw.flatMap { it.lines() }.filter { it.isNotBlank() }.map { it.split('\t') }
    // Trainer keys pack the class into the high byte and the trainer number into the low byte.
    teams = lines.associate { f ->
      (f[1].toInt() shl 8 or f[2].toInt()) to f[4].split(';').map { e ->
        val m = e.split(':')
        Mon(m[0].toInt(), m[1].toInt(), m[2].toInt(), (if (3 < m.size) m[3] else "").split(',').filter { it.isNotEmpty() }.map { it.toInt() })
      }
    }
    keys = lines.associate { it[0] to (it[1].toInt() shl 8 or it[2].toInt()) }
  }

  fun trainer(name: String): Int = checkNotNull(keys[name]) { "no boss $name" }
}
