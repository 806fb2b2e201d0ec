package com.garromex.app.companion.data

/**
 * Picks up to four moves from a move list. Damaging moves (power above 1) are ranked by
 * `power * accuracy * (own type ? 3 : 2)`, where an accuracy outside 1..100 counts as 100.
 * Slots left over are filled from the end of the list backwards.
 */
object BestMoves {
    class Move(val power: Int, val accuracy: Int, val type: Int)

    private fun score(info: (Int) -> Move, own: Set<Int>, i: Int): Int {
        val m = info(i)
        val acc = if (m.accuracy in 1..100) m.accuracy else 100
        val stab = if (m.type in own) 3 else 2
        /**
         * For example, power 90 at accuracy 100 scores 27000 for an own type and 18000 otherwise.
         */
        return m.power * acc * stab
    }

    /** Picks up to 4 move ids from [known]; lists of 4 or fewer are returned as they are. */
    fun pick(known: List<Int>, info: (Int) -> Move, own: Set<Int>): List<Int> {
        if (known.size <= 4) return known
        val dealing = known.filter { info(it).power > 1 }
        // The sort is stable, so equal scores keep their order in known.
        val ranked = dealing.sortedByDescending { score(info, own, it) }
        // First pass takes up to 3 of the highest-ranked damaging moves, at most one per type...
        val chosen = mutableListOf<Int>()
        val used = HashSet<Int>()
        for (i in ranked) {
            if (chosen.size >= 3) break
            // add returns false for a type already taken, so that move is skipped here.
            if (used.add(info(i).type)) chosen.add(i)
        }
        // ...then the last move in the list with power 0, whatever its rank...
        known.lastOrNull { info(it).power == 0 }?.let { if (chosen.size < 4) chosen.add(it) }
        // ...then the remaining damaging moves in rank order, duplicate types allowed; anything
        // still left is filled from the end of the list backwards.
        for (i in ranked) if (chosen.size < 4 && i !in chosen) chosen.add(i)
        // Power-1 moves are neither damaging nor power 0, so they can only enter here.
        for (i in known.asReversed()) if (chosen.size < 4 && i !in chosen) chosen.add(i)
        return chosen
    }
}
