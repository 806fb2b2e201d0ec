package com.garromex.app.companion.data

/**
 * Ids skip 9, so this map has 18 entries over the range 0..18. A lookup of 9, or of any id past
 * 18, returns null.
 */
val typeNamesEliteRedux: Map<Int, String> = mapOf(
    0 to "Normal",   1 to "Fighting", 2 to "Flying",  3 to "Poison",
    4 to "Ground",   5 to "Rock",     6 to "Bug",     7 to "Ghost",
    8 to "Steel",   10 to "Fire",    11 to "Water",   12 to "Grass",
    13 to "Electric",14 to "Psychic", 15 to "Ice",    16 to "Dragon",
    17 to "Dark",    18 to "Fairy",
)

/**
 * Type-effectiveness chart keyed by `atkType * 100 + defType`.
 *
 * Values are multipliers in percent:
 *  - `0`   → no effect
 *  - `50`  → half damage
 *  - `200` → double damage
 */
val typeEffectivenessEliteRedux: Map<Int, Int> by lazy {
    // Each key packs attacker and defender into one Int. Keys stay distinct because every defender
    // id is below 100. For example, Fire (10) against Grass (12) gives 10 * 100 + 12 = 1012, which
    // maps to 200. Every entry here is 0, 50 or 200. A matchup that is not listed has no key, so
    // get returns null and the caller must choose the value for it.
    val pairs = arrayOf<Pair<Int, Int>>(
        // NORMAL
        0 * 100 + 5 to 50,
        0 * 100 + 7 to 0,
        0 * 100 + 8 to 50,
        // FIGHTING
        1 * 100 + 0 to 200,
        1 * 100 + 2 to 50,
        1 * 100 + 3 to 50,
        1 * 100 + 5 to 200,
        1 * 100 + 6 to 50,
        1 * 100 + 7 to 0,
        1 * 100 + 8 to 200,
        1 * 100 + 14 to 50,
        1 * 100 + 15 to 200,
        1 * 100 + 17 to 200,
        1 * 100 + 18 to 50,
        // FLYING
        2 * 100 + 1 to 200,
        2 * 100 + 5 to 50,
        2 * 100 + 6 to 200,
        2 * 100 + 8 to 50,
        2 * 100 + 12 to 200,
        2 * 100 + 13 to 50,
        // POISON
        3 * 100 + 3 to 50,
        3 * 100 + 4 to 50,
        3 * 100 + 5 to 50,
        3 * 100 + 7 to 50,
        3 * 100 + 8 to 0,
        3 * 100 + 12 to 200,
        3 * 100 + 18 to 200,
        // GROUND
        4 * 100 + 2 to 0,
        4 * 100 + 3 to 200,
        4 * 100 + 5 to 200,
        4 * 100 + 6 to 50,
        4 * 100 + 8 to 200,
        4 * 100 + 10 to 200,
        4 * 100 + 12 to 50,
        4 * 100 + 13 to 200,
        // ROCK
        5 * 100 + 1 to 50,
        5 * 100 + 2 to 200,
        5 * 100 + 4 to 50,
        5 * 100 + 6 to 200,
        5 * 100 + 8 to 50,
        5 * 100 + 10 to 200,
        5 * 100 + 15 to 200,
        // BUG
        6 * 100 + 1 to 50,
        6 * 100 + 2 to 50,
        6 * 100 + 3 to 50,
        6 * 100 + 7 to 50,
        6 * 100 + 8 to 50,
        6 * 100 + 10 to 50,
        6 * 100 + 12 to 200,
        6 * 100 + 14 to 200,
        6 * 100 + 17 to 200,
        6 * 100 + 18 to 50,
        // GHOST
        7 * 100 + 0 to 0,
        7 * 100 + 7 to 200,
        7 * 100 + 14 to 200,
        7 * 100 + 17 to 50,
        // STEEL
        8 * 100 + 5 to 200,
        8 * 100 + 8 to 50,
        8 * 100 + 10 to 50,
        8 * 100 + 11 to 50,
        8 * 100 + 13 to 50,
        8 * 100 + 15 to 200,
        8 * 100 + 18 to 200,
        // FIRE
        10 * 100 + 5 to 50,
        10 * 100 + 6 to 200,
        10 * 100 + 8 to 200,
        10 * 100 + 10 to 50,
        10 * 100 + 11 to 50,
        10 * 100 + 12 to 200,
        10 * 100 + 15 to 200,
        10 * 100 + 16 to 50,
        // WATER
        11 * 100 + 4 to 200,
        11 * 100 + 5 to 200,
        11 * 100 + 10 to 200,
        11 * 100 + 11 to 50,
        11 * 100 + 12 to 50,
        11 * 100 + 16 to 50,
        // GRASS
        12 * 100 + 2 to 50,
        12 * 100 + 3 to 50,
        12 * 100 + 4 to 200,
        12 * 100 + 5 to 200,
        12 * 100 + 6 to 50,
        12 * 100 + 8 to 50,
        12 * 100 + 10 to 50,
        12 * 100 + 11 to 200,
        12 * 100 + 12 to 50,
        12 * 100 + 16 to 50,
        // ELECTRIC
        13 * 100 + 2 to 200,
        13 * 100 + 4 to 0,
        13 * 100 + 11 to 200,
        13 * 100 + 12 to 50,
        13 * 100 + 13 to 50,
        13 * 100 + 16 to 50,
        // PSYCHIC
        14 * 100 + 1 to 200,
        14 * 100 + 3 to 200,
        14 * 100 + 8 to 50,
        14 * 100 + 14 to 50,
        14 * 100 + 17 to 0,
        // ICE
        15 * 100 + 2 to 200,
        15 * 100 + 4 to 200,
        15 * 100 + 8 to 50,
        15 * 100 + 10 to 50,
        15 * 100 + 11 to 50,
        15 * 100 + 12 to 200,
        15 * 100 + 15 to 50,
        15 * 100 + 16 to 200,
        // DRAGON
        16 * 100 + 8 to 50,
        16 * 100 + 16 to 200,
        16 * 100 + 18 to 0,
        // DARK
        17 * 100 + 1 to 50,
        17 * 100 + 7 to 200,
        17 * 100 + 14 to 200,
        17 * 100 + 17 to 50,
        17 * 100 + 18 to 50,
        // FAIRY
        18 * 100 + 1 to 200,
        18 * 100 + 3 to 50,
        18 * 100 + 8 to 50,
        18 * 100 + 10 to 50,
        18 * 100 + 16 to 200,
        18 * 100 + 17 to 200,
    )
    // mapOf keeps the last value when a key is repeated, so a duplicate line later in the array
    // silently overrides an earlier one. The lazy delegate builds this map once, on first access,
    // and synchronizes that first build by default.
    mapOf(*pairs)
}
