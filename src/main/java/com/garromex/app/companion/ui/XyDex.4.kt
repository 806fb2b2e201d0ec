package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.i18n.tr
import kotlin.collections.listOf

// Detail panel of one Pokédex entry: the scrolling column of species icon, types,
// stats, abilities, evolutions, areas, moves and machines.
@Composable
private fun xyDexEntryContent(
    scale: Float,
    titleMetrics: GbaTextMetrics,
    bodyMetrics: GbaTextMetrics,
    row: XyDexRow,
    detailState: State<XyDexDetail?>,
    marks: Map<Int, XyDexRow>,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = (scale * 3).dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy((scale * 2).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy((scale * 3).dp),
            verticalAlignment = Alignment.CenterVertically) {
            SpeciesIcon(row.iconAsset, bodyMetrics.rowHeight * 2f)
            row.types.forEach { TypeBadge(it) }
        }
        // The species icon and type badges above always draw; everything below waits until the
        // detail has loaded, and the column stays short while detailState holds null.
        val detail = detailState.value ?: return@Column
        detail.category?.let {
            GbaText(it, OptionColors.value, OptionColors.valueShadow, titleMetrics)
        }
        // The height and weight row appears only when at least one of them is present.
        if (detail.height != null || detail.weight != null) {
            Row(horizontalArrangement = Arrangement.spacedBy((scale * 8).dp),
                verticalAlignment = Alignment.Top) {
                detail.height?.let {
                    GbaText("${tr("HT")} $it", OptionColors.label, OptionColors.labelShadow, titleMetrics)
                }
                detail.weight?.let {
                    GbaText("${tr("WT")} $it", OptionColors.label, OptionColors.labelShadow, titleMetrics)
                }
            }
        }
        detail.text?.let {
            GbaText(it, OptionColors.label, OptionColors.labelShadow, titleMetrics,
                Modifier.fillMaxWidth(), maxLines = 6)
        }
        Heading(tr("ABILITY"), titleMetrics)
        detail.abilities.forEach { Fact(it, null, bodyMetrics) }
        detail.hiddenAbility?.let { Fact(it, tr("HIDDEN|ability"), bodyMetrics) }
        Heading(tr("STATS"), titleMetrics)
        val statNames = listOf(tr("HP"), tr("ATTACK"), tr("DEFENSE"),
            tr("SP. ATK"), tr("SP. DEF"), tr("SPEED"))
        // Stat names are matched by position, so stats must hold at most six entries in HP,
        // Attack, Defense, Sp. Atk, Sp. Def, Speed order, or statNames[n] throws.
        detail.stats.forEachIndexed { n, v -> Fact(statNames[n], v.toInt().toString(), bodyMetrics) }
        Fact(tr("TOTAL"), detail.stats.sum().toString(), bodyMetrics)
        if (detail.evolutions.isNotEmpty()) {
            Heading(tr("EVOLVE"), titleMetrics)
            detail.evolutions.forEach { evo ->
                val to = xyKnown(evo.toSpecies, marks)
                val from = xyKnown(evo.fromSpecies, marks)
                Fact(
                    "${if (from) evo.from else "???"} > ${if (to) evo.to else "???"}",
                    if (to) evo.how else "???",
                    bodyMetrics,
                )
            }
        }
        if (detail.areas.isNotEmpty()) {
            Heading(tr("AREA"), titleMetrics)
            detail.areas.forEach { Fact(it, null, bodyMetrics) }
        }
        if (detail.moves.isNotEmpty()) {
            Heading(tr("MOVES"), titleMetrics)
            // The known level is looked up once per entry and reused for every move.
            val caught = Spoilers.knownLevel(row.species)
            detail.moves.forEach {
                // Moves that moveAhead reports as past the known level are drawn as HiddenMove,
                // keyed by species, level and move, in place of the real row.
                if (Spoilers.moveAhead(row.species, it.level, it.move, caught)) {
                    HiddenMove(it.level, Spoilers.moveKey(row.species, it.level, it.move),
                        bodyMetrics, titleMetrics)
                } else {
                    Row(Modifier.fillMaxWidth().height(bodyMetrics.rowHeight),
                        horizontalArrangement = Arrangement.spacedBy((scale * 3).dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Level 0 or 1 shows "-" rather than a level.
                        GbaText(if (it.level <= 1) "-" else tr("LV {0}", it.level),
                            OptionColors.value, OptionColors.valueShadow, titleMetrics,
                            Modifier.width((scale * 26).dp))
                        GbaText(it.name, OptionColors.label, OptionColors.labelShadow,
                            bodyMetrics, Modifier.weight(1f))
                        TypeBadge(it.type)
                    }
                }
            }
        }
        if (detail.machines.isNotEmpty()) {
            Heading(tr("TM / HM"), titleMetrics)
            detail.machines.forEach {
                MachineRow(it, bodyMetrics, titleMetrics, false)
            }
        }
    }
}
