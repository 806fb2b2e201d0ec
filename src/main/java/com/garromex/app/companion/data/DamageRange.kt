package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tr

data class DamageRange(
    val minPct: Int,
    val maxPct: Int,
    val knocksOut: Boolean,
    // Uncertain KO. Only meaningful when knocksOut is false — a guaranteed KO
    // takes precedence.
    val mayKnockOut: Boolean = false,
    val hitsMin: Int = 0,
    val hitsMax: Int = 0,
    // Move mechanics the hit count can't express (self-KO, OHKO, delayed hits,
    // turn conditions such as "first turn" or "if not hit first").
    val effect: MoveEffect? = null,
    // The move can never knock the defender out; stated plainly rather than
    // shown as a damage range.
    val cantKo: Boolean = false,
) {
    // Turns the KO takes once the move's mechanic is accounted for.
    val turnsMin: Int get() = turnsFor(hitsMin, effect)
    val turnsMax: Int get() = turnsFor(hitsMax, effect)

    /** Whether the hit count describes a real KO race: false for self-KO, OHKO,
     *  can't-KO, no hits, delayed hits and moves tied to a turn condition. */
    val racing: Boolean get() =
        !(effect?.selfFaint == true || (effect?.ohko == true) || cantKo || hitsMax <= 0 ||
          effect?.delayed == true || effect?.condition == MoveCondition.FIRST_TURN ||
          effect?.condition == MoveCondition.NOT_HIT_FIRST)

   val label: String
       get() = when {
            // A guaranteed KO is checked first, so it outranks mayKnockOut.
            knocksOut -> tr("KO")
            mayKnockOut -> tr("KO?")
            // Equal bounds give "40%", otherwise "35-42%".
            minPct == maxPct -> "$minPct%"
            else -> "$minPct-$maxPct%"
        }

    // The HITS row: a mechanic label, the turns a mechanic stretches the KO to, or
    // the number of hits to KO; null when none of these applies.
    val hitsLabel: String?
        get() = when {
            // Mechanic labels are checked before any count, in this order, so self-KO outranks
            // OHKO and can't-KO.
            effect?.selfFaint == true -> tr("SELF-KO")
            effect?.ohko == true -> tr("OHKO")
            cantKo -> tr("CAN'T KO")
            effect?.condition == MoveCondition.FIRST_TURN -> tr("1ST TURN")
            effect?.condition == MoveCondition.NOT_HIT_FIRST -> tr("IF NOT HIT")
            effect?.delayed == true -> tr("LANDS LATER")
            else -> {
                val t = turnsMin
                when {
                    // Turns are shown only when the mechanic stretches the KO past the hit count
                    // on a damaging move within four hits; "?" marks an uncertain hit count.
                    effect != null && maxPct > 0 && t > hitsMin && hitsMin <= 4 ->
                        if (hitsMin == hitsMax) tr("{0} TURNS", t) else tr("{0} TURNS?", t)
                    // A single hit, or more than four, gets no label.
                    hitsMin > 1 && hitsMin <= 4 ->
                        if (hitsMin == hitsMax) tr("{0}HKO", hitsMin) else tr("{0}HKO?", hitsMin)
                    else -> null
                }
            }
        }
}
