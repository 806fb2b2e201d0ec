/*
 * Builds 1.0.4's text once, on first use, from Epsilon's text, changing only its move table.
 */
package com.garromex.app.companion.data

/** 1.0.4's text: Epsilon's, with four move entries added or replaced. */
val hackTextEpsilonEmeraldV1_0_4: HackText by lazy {
    val v103 = hackTextEpsilonEmerald
    // With map `+`, the added entries win on a shared key, so moves 74, 198, 625 and 643 take
    // these values.
    HackText(
        v103.species, v103.types,
        v103.moves + mapOf(
            74 to MoveInfo("Growth", 12, 0), 198 to MoveInfo("Bone Rush", 4, 30),
            625 to MoveInfo("SpiritShackl", 7, 90), 643 to MoveInfo("Fire Lash", 10, 90),
        ),
        v103.items, v103.mapSecs, v103.typeNames, v103.typeChart, v103.genderRatios, true,
        growthRates = v103.growthRates,
    )
}
