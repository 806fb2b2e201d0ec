package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.i18n.tr

/** Wild rows grouped by method, then evolutions, then the boss teams
 *  (expandable rosters). */
@Composable
private fun xyGuideTabBody(
    s: Float,
    rows: List<XyWildRow>,
    wild: GbaTextMetrics,
    marks: Map<Int, XyDexRow>,
    meta: GbaTextMetrics,
    evos: List<XyDexEvo>,
    onPokemon: (Int) -> Unit,
    bossOpen: MutableState<String?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 3 * s.dp),
        verticalArrangement = Arrangement.spacedBy(s.dp),
    ) {
        val gap = 3 * s.dp
        // The evolutions and bosses below still render when the map has no wild rows.
        if (rows.isEmpty()) {
            GbaText(tr("No wild POK\u00e9MON on this map."), OptionColors.label,
                OptionColors.labelShadow, wild, maxLines = 2)
        }
        // How many of the distinct species on this map are already caught.
        val local = rows.map { it.species }.filter { it > 0 }.distinct()
        // The tally is hidden when there are no marks at all, so it never shows "0 of N" with no
        // dex data.
        if (local.isNotEmpty() && marks.isNotEmpty()) {
            val caught = local.count { marks[it]?.caught == true }
            GbaText(tr("{0} of {1} caught here.", caught, local.size),
                OptionColors.label, OptionColors.labelShadow, meta)
        }
        // groupBy keeps methods in the order they first appear in rows.
        rows.groupBy { it.method }.forEach { (method, group) ->
            Heading(tr(method), meta)
            for (w in group) {
                val mark = marks[w.species]
                // Species not yet known show "???" and keep only the encounter rate. Tapping the
                // row reveals that species' spoiler key instead of opening its entry. The continue
                // skips the full row below.
                if (!xyKnown(w.species, marks)) {
                    Row(
                        Modifier.fillMaxWidth().height(wild.rowHeight)
                            .soundClickable { Spoilers.reveal(Spoilers.monKey(w.species)) },
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This stands in for the icon box of a full row so the name and rate
                        // columns stay aligned.
                        Spacer(Modifier.width(wild.rowHeight)) // icon-sized gap
                        GbaText("???", OptionColors.label, OptionColors.labelShadow,
                            wild, Modifier.weight(1f))
                        GbaText("${w.percent}%", OptionColors.value,
                            OptionColors.valueShadow, meta, Modifier.width(22 * s.dp))
                        Spacer(Modifier.width(7 * s.dp))
                    }
                    continue
                }
                var rowMod: Modifier = Modifier.fillMaxWidth().height(wild.rowHeight)
                // Only species marked seen open their entry. A species that is known but unseen
                // gets a row that cannot be tapped.
                if (mark?.seen == true) rowMod = rowMod.soundClickable { onPokemon(w.species) }
                Row(rowMod, horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(wild.rowHeight), contentAlignment = Alignment.Center) {
                        SpeciesIcon(w.iconAsset, wild.rowHeight)
                    }
                    GbaText(w.name, OptionColors.label, OptionColors.labelShadow,
                        wild, Modifier.weight(1f))
                    // A single level reads "5". A range reads "5-7".
                    val lvl = if (w.minLevel == w.maxLevel) "${w.minLevel}"
                               else "${w.minLevel}-${w.maxLevel}"
                    GbaText(tr("LV {0}", lvl), OptionColors.label,
                        OptionColors.labelShadow, meta)
                    GbaText("${w.percent}%", OptionColors.value,
                        OptionColors.valueShadow, meta, Modifier.width(22 * s.dp))
                    // The box keeps its 7-unit width even without the caught mark, so the rate
                    // column does not shift between rows.
                    Box(Modifier.width(7 * s.dp), contentAlignment = Alignment.TopStart) {
                        if (mark?.caught == true) {
                            PixelIcon(PixelIcons.itemAction, OptionColors.value,
                                Modifier.width(7 * s.dp).height(7 * s.dp))
                        }
                    }
                }
            }
        }
        if (evos.isNotEmpty()) {
            Heading(tr("EVOLUTIONS"), meta)
            evos.forEach { e ->
                val known = xyKnown(e.toSpecies, marks)
                // Known targets open their entry. Unknown targets reveal their spoiler key.
                val m = if (known) Modifier.fillMaxWidth()
                    .soundClickable { onPokemon(e.toSpecies) }
                else Modifier.fillMaxWidth()
                    .soundClickable { Spoilers.reveal(Spoilers.monKey(e.toSpecies)) }
                Row(m, horizontalArrangement = Arrangement.spacedBy(4 * s.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The source name always shows. Only the target name and the method are
                    // hidden.
                    GbaText(e.from + " > " + (if (known) e.to else "???"),
                        OptionColors.label, OptionColors.labelShadow,
                        wild, Modifier.weight(1f), maxLines = 2)
                    GbaText(if (known) e.how else "???", OptionColors.value,
                        OptionColors.valueShadow, meta, maxLines = 2)
                }
            }
        }
        val vs = XyGuideNow.bosses
        if (vs.isNotEmpty()) {
            Heading(tr("NEXT BOSS"), meta)
            vs.forEach { b ->
                val open = bossOpen.value == b.name
                Row(
                    Modifier.fillMaxWidth().height(wild.rowHeight)
                        .soundClickable { bossOpen.value = if (open) null else b.name },
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GbaText(b.name, OptionColors.label, OptionColors.labelShadow,
                        wild, Modifier.weight(1f))
                    if (b.beaten) GbaText(tr("BEATEN"), OptionColors.muted,
                        OptionColors.mutedShadow, meta)
                    // The team must not be empty, because maxOf throws on an empty list.
                    GbaText(tr("LV {0}", b.team.maxOf { it.level }),
                        OptionColors.value, OptionColors.valueShadow, meta)
                }
                if (open) b.team.forEach { p ->
                    val known = xyKnown(p.species, marks)
                    Row(Modifier.fillMaxWidth().height(wild.rowHeight),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(wild.rowHeight), contentAlignment = Alignment.Center) {
                            if (known) SpeciesIcon(p.iconAsset, wild.rowHeight)
                        }
                        GbaText(if (known) p.name else "???", OptionColors.label,
                            OptionColors.labelShadow, wild, Modifier.weight(1f))
                        p.types.forEach { t -> TypeBadge(t) }
                        GbaText(tr("LV {0}", p.level), OptionColors.value,
                            OptionColors.valueShadow, meta)
                    }
                    // Moves are indented by the icon width plus the gap so they line up under the
                    // name.
                    if (known && p.moves.isNotEmpty())
                        GbaText(p.moves.joinToString(", "), OptionColors.label,
                            OptionColors.labelShadow, meta,
                            Modifier.fillMaxWidth().padding(
                                start = wild.rowHeight + gap), maxLines = 2)
                }
            }
        }
    }
}
