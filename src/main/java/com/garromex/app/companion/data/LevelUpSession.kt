package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon

/** Walks the moves the planned raises can learn: step to the next
 *  pending question, answer each with the slot to forget (an index into
 *  the current moves) or null to skip the move, then export the plans —
 *  with moves left null where the moveset didn't change. Moves without
 *  PP are passed over, and moves that fit an empty slot are learned
 *  without asking. */
class LevelUpSession(
    planned: List<PlannedRaise>,
    private val rules: LevelUpRules,
) {
    /**
     * Work on a copy so known stays intact; planned() compares against it.
     */
    private val plans = planned.map { p -> p.copy(moves = p.known.copyOf()) }
    private var mon = 0
    private var next = 0

    fun next(): MoveQuestion? {
        while (mon < plans.size) {
            val p = plans[mon]
            val moves = requireNotNull(p.moves)
            while (next < p.plan.learnable.size) {
                val move = p.plan.learnable[next]
                if (rules.movePp(move) == null) {
                    next++
                    continue
                }
                val open = moves.indexOf(0)
                if (open >= 0) {   // silent auto-learn
                    moves[open] = move
                    next++
                    continue
                }
                // next stays on this move until answer() moves past it, so calling next() again
                // repeats the question.
                return MoveQuestion(
                    addr = p.slot.addr,
                    name = Gen3BoxMon.read(p.slot.record, 0).nickname
                        ?.ifBlank { null } ?: speciesName(p.plan.species),
                    move = move,
                    current = moves.copyOf(),
                )
            }
            mon++; next = 0
        }
        return null
    }

    fun answer(forgetSlot: Int?) {
        val p = plans[mon]
        // Replaces the forgotten move with the one just asked; null keeps the moveset.
        if (forgetSlot != null) requireNotNull(p.moves)[forgetSlot] = p.plan.learnable[next]
        next++
    }

    /**
     * Later moves are neither asked nor auto-learned; answers already given stay.
     */
    fun skipRest() { mon = plans.size }

    fun planned() = plans.map { if (it.moves!!.contentEquals(it.known)) it.copy(moves = null) else it }
}
