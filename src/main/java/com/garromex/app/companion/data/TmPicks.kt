package com.garromex.app.companion.data

import kotlin.random.Random

/**
 * Picks moves from a pool, favouring damaging moves over the rest.
 */
object TmPicks {
    fun moves(
        count: Int,
        pool: List<Int>,
        damaging: Set<Int>,
        rnd: Random,
    ): List<Int> {
        val damage = pool.filter { it in damaging }.shuffled(rnd)
        val status = pool.filterNot { it in damaging }.shuffled(rnd)
        // Rounds two thirds of count up: count 5 gives 4, count 3 gives 2.
        val take = (count * 2 + 2) / 3  // two in three damaging

        val chosen = buildList {
            addAll(damage.take(take))
            // Status moves also fill the slots that damaging moves could not.
            addAll(status.take(count - minOf(take, damage.size)))
        }.toMutableList()

        // Top up from the leftovers if one bucket ran short.
        val spare = damage.drop(take.coerceAtMost(damage.size))
            .plus(status.drop(count - minOf(take, damage.size)))
        chosen += spare.shuffled(rnd).take(count - chosen.size)

        // Shuffling mixes the damaging moves in among the rest. A pool smaller than count gives
        // fewer moves.
        return chosen.shuffled(rnd).take(count)
    }

    /**
     * Rolls whether a pokémon learns a move: likeliest for its own types, then
     * for Normal moves, then for any other type.
     */
    fun learns(types: Set<Int>, moveType: Int, normal: Int, rnd: Random): Boolean {
        val chance = when (moveType) {
            in types -> 90
            normal   -> 50
            else     -> 25
        }
        return rnd.nextInt(100) < chance
    }
}
