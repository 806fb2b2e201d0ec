package com.garromex.app.companion.kits

/**
 * The [names] block: where the game's name tables sit in ROM. Each table is an address and a
 * count; species and move names have a fixed length, and items are records of a fixed stride.
 */
data class KitNames(
    val species: Long = 0L,
    val speciesCount: Int = 0,
    val speciesNameLength: Int = 11,
    // Per-species base stats; needs speciesCount.
    val baseStats: Long = 0L,
    val moves: Long = 0L,
    val moveCount: Int = 0,
    val moveNameLength: Int = 13,
    // A second moves table; needs moveCount.
    val battleMoves: Long = 0L,
    val items: Long = 0L,
    val itemCount: Int = 0,
    val itemStride: Int = 44,
    // The type-effectiveness chart.
    val typeChart: Long = 0L,
    val mixedCase: Boolean = false
) {
    companion object {
        // Largest count a table may declare.
        const val MAX_COUNT = 4096

        private val keys = setOf(
            "species", "speciesCount", "speciesNameLength", "baseStats",
            "moves", "moveCount", "moveNameLength", "battleMoves", "items", "itemCount", "itemStride", "typeChart",
            "mixedCase"
        )

        // Names the entry's line, or the table's line when the entry has none.
        private fun KitTomlTable.fail(path: String, key: String, msg: String): Nothing {
            val line = lines[key] ?: this.line
            throw KitError("Line $line: `$path.$key` $msg")
        }

        internal fun read(t: KitTomlTable, path: String): KitNames {
            // Unknown keys fail before any value is read, and only the first one found is
            // reported.
            t.entries.keys.firstOrNull { it !in keys }?.let { t.fail(path, it, "isn't something [names] has") }
            val names = KitNames(
                species = rom(t, path, "species"),
                speciesCount = count(t, path, "speciesCount"),
                speciesNameLength = size(t, path, "speciesNameLength", 11, 4..32),
                baseStats = rom(t, path, "baseStats"),
                moves = rom(t, path, "moves"),
                moveCount = count(t, path, "moveCount"),
                moveNameLength = size(t, path, "moveNameLength", 13, 4..32),
                battleMoves = rom(t, path, "battleMoves"),
                items = rom(t, path, "items"),
                itemCount = count(t, path, "itemCount"),
                itemStride = size(t, path, "itemStride", 44, 16..64),
                typeChart = rom(t, path, "typeChart"),
                mixedCase = when (val v = t.entries["mixedCase"]) {
                    is KitValue.Bool -> v.value
                    null -> false
                    else -> t.fail(path, "mixedCase", "should be true or false")
                }
            )
            // A table address needs the count that goes with it.
            if (names.species != 0L && names.speciesCount == 0) t.fail(path, "speciesCount", "is needed with species")
            if (names.moves != 0L && names.moveCount == 0) t.fail(path, "moveCount", "is needed with moves")
            if (names.items != 0L && names.itemCount == 0) t.fail(path, "itemCount", "is needed with items")
            // With species also set, the check above fails first, so this only fires for baseStats
            // alone.
            if (names.baseStats != 0L && names.speciesCount == 0) t.fail(path, "speciesCount", "is needed with baseStats")
            if (names.battleMoves != 0L && names.moveCount == 0) t.fail(path, "moveCount", "is needed with battleMoves")
            return names
        }

        /**
         * Absent gives null so each caller picks its own default; any non-number fails.
         */
        private fun num(t: KitTomlTable, path: String, key: String): Long? = when (val v = t.entries[key]) {
            is KitValue.Num -> v.value
            null -> null
            else -> t.fail(path, key, "should be a number")
        }

        // An address is 0 (absent) or inside the 32 MB ROM mapped at 0x08000000.
        private fun rom(t: KitTomlTable, path: String, key: String): Long {
            val n = num(t, path, key) ?: return 0L
            // The bounds are checked as Long, so 0x09FFFFFF passes and 0x0A000000 (0x08000000 + 32
            // MB) fails; 0 skips the check.
            if (n != 0L && (0x08000000L > n || n >= 0x0A000000L)) t.fail(path, key, "isn't in the ROM")
            return n
        }

        private fun count(t: KitTomlTable, path: String, key: String): Int =
            num(t, path, key)?.also { if (it !in 0L..MAX_COUNT.toLong()) t.fail(path, key, "is 0 to $MAX_COUNT") }?.toInt() ?: 0

        private fun size(t: KitTomlTable, path: String, key: String, default: Int, range: IntRange): Int =
            num(t, path, key)?.also { if (it !in range.first.toLong()..range.last.toLong()) t.fail(path, key, "is $range") }?.toInt() ?: default
    }
}
