package com.garromex.app.companion.data

/**
 * Логика простых эволюций.
 * Превращает эволюции обменом в эволюции «по уровню/камню», а невозможные — в камень
 * с назначенным параметром. entries — пары (метод, параметр).
 */
object EasyEvolutions {
    /** Уровень, назначаемый эволюциям, переведённым в «по уровню». */
    const val LEVEL = 37

    /** Правила конверсии. */
    class Rules(
        val level: Int,
        val useItem: Int,
        val itemMethods: Set<Int> = emptySet(), // методы с предметом: их параметры считаются занятыми
        val trades: Set<Int>,                // методы обмена → уровень или камень
        val tradeItem: Int?,
        val holdDay: Int?,
        val impossible: Map<Int, Int?> = emptyMap(), // невозможные под конверсию: метод → назначенный камень
        val stones: List<Int>,               // пул камней, по порядку
    )

    fun convert(entries: List<Pair<Int, Int>>, r: Rules): List<Pair<Int, Int>> {
        /**
         * Existing item evolutions' parameters count as taken, so conversions never reuse their
         * stones.
         */
        val useful = entries.filter { it.first == r.useItem || it.first in r.itemMethods }
        val used = useful.map { it.second }.toMutableSet()
        /**
         * If an entry already evolves by level, the first conversion takes a stone instead.
         */
        var levelUsed = entries.any { it.first == r.level }
        // Первая конвертируемая эволюция становится «по уровню», следующие — свободным камнем, иначе снова уровень.
        fun levelOrStone(): Pair<Int, Int> = if (!levelUsed) {
            levelUsed = true
            r.level to LEVEL
        } else convertStone(r, used) ?: (r.level to LEVEL)
        return entries.map { (m, s) ->
            when {
                // Checked first, so with holdDay set a trade item keeps its parameter.
                r.tradeItem == m && r.holdDay != null -> r.holdDay to s                      // обмен с предметом при holdDay → holdDay
                m in r.trades -> levelOrStone()                                              // обмен → уровень или камень
                r.tradeItem == m && r.tradeItem != null -> levelOrStone()                    // обмен с предметом → уровень или камень
                m in r.impossible -> convertStone(r, used, r.impossible[m]) ?: levelOrStone() // невозможная → камень
                else -> m to s                                                // остальные — как есть
            }
        }
    }

    private fun convertStone(r: Rules, used: MutableSet<Int>, preferred: Int? = null): Pair<Int, Int>? {
        // A free preferred stone wins; else the first free one in pool order; null when none
        // remain.
        val pick = preferred?.takeIf { it !in used } ?: r.stones.firstOrNull { it !in used } ?: return null
        used += pick
        return r.useItem to pick
    }
}
