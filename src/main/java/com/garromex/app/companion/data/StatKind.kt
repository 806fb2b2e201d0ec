package com.garromex.app.companion.data

/** The six stats (stored HP, Atk, Def, Spe, SpA, SpD) in the summary's order: HP, Atk, Def, SpA, SpD, Spe. */
val SUMMARY_STAT_ORDER = listOf(0, 1, 2, 4, 5, 3)

// Stat model of a game, with the highest individual value it allows.
enum class StatKind(val ivMax: Int) {
    /**
     * Each ivMax is the top of a range that starts at 0: GBA allows 0..31, and the others allow
     * 0..15.
     */
    GBA(31),
    GEN1(15),
    GEN2(15),
    POLISHED(15);

    /** True for every stat model except GBA. */
    val dvs: Boolean get() = this != GBA

    /** True for the GEN1 and GEN2 stat models. */
    val statExp: Boolean get() = this == GEN1 || this == GEN2

    /** Stat indices 0..4 when statExp is set, otherwise SUMMARY_STAT_ORDER. */
    val distinctStats: List<Int>
        get() = if (statExp) listOf(0, 1, 2, 3, 4) else SUMMARY_STAT_ORDER
}
