package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TmFit

/** For each party mon: [TmFit.LEARNED] when it already knows the move of the
 *  machine with [item], [TmFit.ABLE] when its species can learn that machine,
 *  otherwise [TmFit.NOT_ABLE]. Eggs always count as [TmFit.NOT_ABLE].
 */
fun xyTmFits(party: List<MonView>, item: Int, detail: (Int) -> XyDexDetail?): List<TmFit> =
    party.map { mv ->
        val known = if (mv.isEgg) {
            // Eggs skip the lookup, so they fall to NOT_ABLE whatever their species.
            null
        } else {
            // A machine is matched by its item id, and the first match wins if several share it. A
            // missing detail counts the same as a species that cannot learn the machine.
            detail(mv.species)?.machines?.firstOrNull { it.item == item }
        }
        when {
            // This one branch covers an egg, a species with no detail, and a species without this
            // machine.
            known == null -> TmFit.NOT_ABLE
            // Moves are compared by name, not id, so a known move counts as LEARNED only when its
            // name equals the machine's move name exactly.
            mv.moves.any { it.name == known.name } -> TmFit.LEARNED
            else -> TmFit.ABLE
        }
    }
