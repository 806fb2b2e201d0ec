package com.garromex.app.companion.data

/**
 * For each personality % 24, the canonical substructure (0 growth, 1 attacks, 2 EVs/condition,
 * 3 misc) stored in each of the four 12-byte blocks of a Gen 3 record.
 */
val gen3SubstructOrder: Array<IntArray> = arrayOf(
    "GAEM", "GAME", "GEAM", "GEMA", "GMAE", "GMEA", "AGEM", "AGME", "AEGM", "AEMG", "AMGE", "AMEG",
    "EGAM", "EGMA", "EAGM", "EAMG", "EMGA", "EMAG", "MGAE", "MGEA", "MAGE", "MAEG", "MEGA", "MEAG",
).map { s -> IntArray(4) { "GAEM".indexOf(s[it]) } }.toTypedArray()

/**
 * Growth rate of each Gen 3 species (an index into [gen3ExperienceTables]). The tree holds no
 * values for this table (see the README); readers treat a species past its end as unknown.
 */
val gen3GrowthRates: ByteArray = ByteArray(0)

/**
 * Experience needed for each level 0..100, one row per growth rate in the games' order: medium
 * fast, erratic, fluctuating, medium slow, fast, slow.
 */
val gen3ExperienceTables: Array<IntArray> = Array(6) { rate ->
    IntArray(101) { n -> if (n == 0) 0 else maxOf(0, expFor(rate, n)) }
}

private fun expFor(rate: Int, n: Int): Int {
    val cube = n * n * n
    return when (rate) {
        0 -> cube
        1 -> when {
            n <= 50 -> (100 - n) * cube / 50
            n <= 68 -> (150 - n) * cube / 100
            n <= 98 -> (1911 - 10 * n) / 3 * cube / 500
            else -> (160 - n) * cube / 100
        }
        2 -> when {
            n <= 15 -> ((n + 1) / 3 + 24) * cube / 50
            n <= 36 -> (n + 14) * cube / 50
            else -> (n / 2 + 32) * cube / 50
        }
        3 -> 6 * cube / 5 - 15 * n * n + 100 * n - 140
        4 -> 4 * cube / 5
        else -> 5 * cube / 4
    }
}
