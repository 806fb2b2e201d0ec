package com.garromex.app.companion.data

/** A level-up offer: the best raise and, when present, the raise up to
 *  the next boss. [planAt] builds the planned raises for any other
 *  level picked through [choiceAt]. */
class LevelUpOffer(
    val rules: LevelUpRules,
    val highest: LevelUpChoice,
    val nextBoss: LevelUpChoice?,
    /** Name of the boss behind [nextBoss], when one exists. */
    val bossName: String?,
    /** Lowest party level, or null when the party holds no mon. */
    val partyLowest: Int? = null,
    /** Lowest PC level, or null when the PC holds no mon. */
    val pcLowest: Int? = null,
    val planAt: (Int) -> List<PlannedRaise> = { emptyList() },
) {
    // A missing boss counts as 0, so the cap falls back to the highest choice.
    val cap get() = maxOf(highest.level, nextBoss?.level ?: 0)

    /** Lowest level in [scope] — null when the scope holds no mon. */
    fun lowest(scope: LevelUpScope): Int? = when (scope) {
        // Null only when both sides are empty; otherwise the lower of the two.
        LevelUpScope.ALL -> listOfNotNull(partyLowest, pcLowest).minOfOrNull { it }
        LevelUpScope.PARTY -> partyLowest
        LevelUpScope.PC -> pcLowest
    }

    /** The levels the picker can offer: everything above the lowest
     *  in-scope level, up to cap — further clamped to [levelCap] when
     *  given. Null when the range holds fewer than two levels. */
    fun pickable(scope: LevelUpScope, levelCap: Int? = null): IntRange? {
        val fromLevel = lowest(scope) ?: return null
        val cap = cap.let { c -> if (levelCap != null) minOf(c, levelCap) else c }
        val range = fromLevel + 1..cap
        // Needs at least two levels: lowest 10 with cap 12 gives 11..12, while cap 11 gives null.
        // A levelCap under lowest + 2 also yields null.
        return if (range.first < range.last) range else null
    }

    // Plans are built for every slot, then cut down to the scope.
    fun choiceAt(level: Int, scope: LevelUpScope): LevelUpChoice =
        LevelUpChoice(level, planAt(level)).within(scope)
}
