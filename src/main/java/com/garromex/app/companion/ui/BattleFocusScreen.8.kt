package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.data.TypeMatchup

/**
 * Lays the labelled matchup groups out in rows that wrap, keeping each label next to its first badge.
 */
@Composable
private fun MatchupFlow(groups: List<Pair<String, List<TypeMatchup>>>, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    // The minimum height follows the font scale. For example, at scale 1.0, 12sp is 12dp, giving
    // 18dp; at scale 1.5 it gives 24dp.
    val labelHeight = with(LocalDensity.current) { 12.sp.toDp() } + 6.dp // label text height + breathing room
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        groups.forEachIndexed { gi, (label, badges) ->
            val isLast = gi == groups.lastIndex
            // The label and the first badge form one no-wrap unit, so a label never ends up alone
            // at the end of a row. The label is vertically centered with the badge and has a little
            // padding to its right.
            var spanMods = Modifier.align(Alignment.CenterVertically)
            Row(modifier = spanMods, verticalAlignment = Alignment.CenterVertically) {
                val labelBox = Modifier
                    .heightIn(min = labelHeight)
                    .padding(end = 6.dp) // a little right padding before the first badge
                Box(modifier = labelBox, contentAlignment = Alignment.CenterStart) {
                    GbaText(label, optionLook.label, optionLook.labelShadow, metrics)
                }
                // Each group needs at least one badge, because first() throws on an empty list.
                val first = badges.first()
                // A single-badge group puts the gap to the next group after its only badge.
                val firstBadgeMods = if (badges.size > 1) Modifier.padding(end = 0.dp) else Modifier.padding(end = if (isLast) 0.dp else 6.dp)
                TypeBadgeWithLabel(first, firstBadgeMods)
            }
            // Remaining badges may wrap on their own; the last one carries the gap to the next group.
            val rest = badges.drop(1)
            rest.forEachIndexed { bi, matchup ->
                val extraGap = if (bi == rest.lastIndex) (if (isLast) 0.dp else 6.dp) else 0.dp
                val mods = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = extraGap)
                Box(modifier = mods, contentAlignment = Alignment.TopStart) { TypeBadgeWithLabel(matchup) }
            }
        }
    }
}
