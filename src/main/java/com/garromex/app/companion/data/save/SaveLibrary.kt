package com.garromex.app.companion.data.save

/**
 * Reads a family of open saves into the things the panes show: a Pokédex gathered across the
 * saves, and what one game is missing given the others. A caller hands in readers and says
 * which side each save becomes.
 *
 * A reader that cannot open its save is skipped rather than failing the whole read.
 */
object SaveLibrary {

    /** The Pokédex gathered across a family of saves, and which saves it was read from. */
    class Collection<T>(
        val sources: List<T>,
        val sides: List<TradeSide>,
        val items: List<SaveCollection.Item>,
    )

    /** What to catch in one game, given the family's saves — and the saves it was read from. */
    class Missing<T>(
        val sources: List<T>,
        val sides: List<TradeSide>,
        val entries: List<MissingDex.Entry>,
    )

    /**
     * Gather the Pokédex across every save of the family that opens. [read] returns null
     * for a save that cannot be read; [side] wraps what is kept. Empty in, empty out.
     */
    fun <K, T> collection(
        candidates: List<K>,
        read: (K) -> T?,
        side: (T) -> TradeSide,
    ): Collection<T> {
        /**
         * Readers that return null are dropped here, so sources and sides can be shorter than
         * candidates. Their order still follows candidates.
         */
        val sources = candidates.mapNotNull(read)
        /**
         * sides[i] is built from sources[i], so the two lists stay index-aligned.
         */
        val sides = sources.map(side)
        return Collection(sources, sides, SaveCollection.gather(sides))
    }

    /**
     * What [target] is missing, given the family's saves. When the lookup fails, no entries
     * are reported rather than the call throwing.
     */
    fun <K, T> missing(
        target: TradeSide,
        candidates: List<K>,
        read: (K) -> T?,
        side: (T) -> TradeSide,
    ): Missing<T> {
        val sources = candidates.mapNotNull(read)
        val sides = sources.map(side)
        // This catches every Throwable, errors included. A failed lookup still returns the sources
        // and sides read, with no entries.
        val entries = try {
            MissingDex.find(target, sides)
        } catch (_: Throwable) {
            emptyList()
        }
        return Missing(sources, sides, entries)
    }
}
