package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TmFit
import com.garromex.app.companion.i18n.tr

/** One machine row: its label, the move name and the move's type badge. */
@Composable
private fun MachineRow(
    m: XyDexMachine,
    tinyM: GbaTextMetrics,
    m1: GbaTextMetrics,
    inCard: Boolean,
) {
    // Every width and gap is a multiple of the tiny metrics' unit, so rows scale together.
    val u = tinyM.u
    Row(
        modifier = Modifier.fillMaxWidth().height(tinyM.rowHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        // The label is drawn with the value role so it reads
        // distinct from the move name; cards give it a wider cell.
        GbaText(
            m.label,
            if (inCard) optionLook.value else OptionColors.value,
            if (inCard) optionLook.valueShadow else OptionColors.valueShadow,
            m1,
            Modifier.width((if (inCard) 32 else 26) * u),
        )
        // The name takes the remaining width, which keeps the type badge at the row's right edge.
        GbaText(
            m.name,
            if (inCard) optionLook.label else OptionColors.label,
            if (inCard) optionLook.labelShadow else OptionColors.labelShadow,
            tinyM,
            Modifier.weight(1f),
        )
        TypeBadge(m.type)
    }
}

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

/** The distinct evolutions leading out of each of the given [species]. */
fun xyPartyEvolutions(
    species: List<Int>,
    detail: (Int) -> XyDexDetail?,
): List<XyDexEvo> =
    species
        .flatMap { sp -> detail(sp)?.evolutions.orEmpty().filter { it.fromSpecies == sp } }
        .distinct()

/** The machines of [d] whose item is in the [bag] and whose move is not among
 *  the [known] move names.
 */
fun xyBagMachines(d: XyDexDetail, bag: Set<Int>, known: List<String>): List<XyDexMachine> =
    d.machines.filter { it.item in bag && it.name !in known }

/** Whether a species may be shown: always while spoilers aren't hidden or for a
 *  non-positive species, otherwise only once it is marked seen in [marks] or
 *  seen nationally.
 */
fun xyKnown(species: Int, marks: Map<Int, XyDexRow>): Boolean =
    !Spoilers.hiding || species <= 0 || marks[species]?.seen == true || Spoilers.seenNational(0, species, null)

/** A learnset row for a hidden move: the level is shown, the name is masked
 *  ("A NEW MOVE" in cards, "???" elsewhere). Tapping the row reveals [move].
 */
@Composable
private fun HiddenMove(level: Int, move: String, tinyM: GbaTextMetrics, m1: GbaTextMetrics, inCard: Boolean = false) {
    val u = tinyM.u
    // The whole row is the tap target, not just the masked text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(tinyM.rowHeight)
            .soundClickable { Spoilers.reveal(move) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        // The level cell uses the same 32u or 26u width as the machine label, so hidden and plain
        // rows line up.
        GbaText(
            tr("LV {0}", level),
            if (inCard) optionLook.value else OptionColors.value,
            if (inCard) optionLook.valueShadow else OptionColors.valueShadow,
            m1,
            Modifier.width((if (inCard) 32 else 26) * u),
        )
        GbaText(
            if (inCard) tr("A NEW MOVE") else "???",
            if (inCard) optionLook.label else OptionColors.label,
            if (inCard) optionLook.labelShadow else OptionColors.labelShadow,
            tinyM,
            Modifier.weight(1f),
        )
    }
}
