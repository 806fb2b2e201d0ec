package com.garromex.app.companion.data

/**
 * A boss fight.
 *
 * [done] is the flag index checked by [isDone] unless [doneIf] is set.
 *
 * Multi-team bosses name every team via [variants] (or [variantsFor]); [teams]
 * resolves those (label, trainer) pairs against the live progress and falls back
 * to the single [trainer] when there are none.
 */
data class Boss(
    val title: String,
    val where: String,
    val done: Int,
    /** Fixed (label, trainerId) teams for a boss with several possible teams. */
    val variants: List<Pair<String, Int>> = emptyList(),
    /** Optional variants resolver; takes precedence over [variants] when it returns a list. */
    val variantsFor: ((SaveProgress) -> List<Pair<String, Int>>)? = null,
    /** Optional check that replaces the [done] flag lookup. */
    val doneIf: ((SaveProgress) -> Boolean)? = null,
    val trainer: (SaveProgress) -> Int,
) {
    /**
     * When doneIf is set, the done flag is never read.
     */
    fun isDone(p: SaveProgress): Boolean = doneIf?.invoke(p) ?: p.flag(done)

    /** (label, trainerId) per team the player might face, given the live run. */
    fun teams(p: SaveProgress): List<Pair<String?, Int>> {
        // Any non-null result from variantsFor wins, even an empty one. An empty list then skips
        // variants and falls back to trainer.
        val variants = variantsFor?.invoke(p) ?: variants
        // With no variants there is a single team with a null label.
        return (variants.takeIf { it.isNotEmpty() } ?: return listOf<Pair<String?, Int>>(null to trainer(p)))
            .map { it.first to it.second }
    }

    /** Every team that could be your opponent, given the live progress. */
    fun trainers(p: SaveProgress): List<Int> = teams(p).map { it.second }
}
