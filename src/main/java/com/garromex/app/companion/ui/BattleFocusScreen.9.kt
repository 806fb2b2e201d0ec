package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tr

@Composable
private fun FocusHeader(
    view: MonView,
    verdict: String,
    tables: PokedexTables,
    metrics: GbaTextMetrics,
    labelMetrics: GbaTextMetrics,
    revealMask: Boolean = false,
) {
    val u = metrics.u
    // When masked, the ability and held item are shown as "???".
    val ability = if (revealMask) "???" else rememberFoeAbility(view, tables)
    val heldItem = if (revealMask) {
        "???"
    } else {
        // A null held item means it is unknown and falls back to "-" below, while an empty string
        // means it is known to be absent and shows the translated NONE.
        view.heldItem?.let { raw -> if (raw.isEmpty()) tr("NONE") else raw }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 36u box around a 32u icon leaves a 2u margin on each side.
        Box(
            modifier = Modifier
                .size(36 * u)
                .clip(PixelRoundedShape(4 * u))
                .background(OptionColors.listFill),
            contentAlignment = Alignment.Center,
        ) {
            MonIcon(view, 32 * u, Modifier, true)
        }
        Spacer(Modifier.width(5 * u))
        Column(
            verticalArrangement = Arrangement.spacedBy(3 * u),
            modifier = Modifier.weight(1f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.heightIn(min = metrics.lineHeight),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1.4f),
                ) {
                    // A non-filling weight lets a long name truncate to one line so the gender
                    // mark and status badge stay visible.
                    GbaText(
                        view.name,
                        OptionColors.label,
                        OptionColors.labelShadow,
                        metrics,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    GenderMark(view.genderSymbol, metrics, Modifier.padding(start = 2 * u))
                    if (view.status.isNotEmpty()) {
                        StatusBadge(view.status, Modifier.padding(start = 4 * u))
                    }
                }
                // Both rows split 1.4 to 1.8, so the ability and held-item facts line up in one
                // column. A null ability shows "-".
                FocusFact(tr("ABILITY"), ability ?: "-", labelMetrics, Modifier.weight(1.8f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1.4f),
                ) {
                    // Empty entries are dropped and duplicates merged, so a single-typed mon
                    // listed as the same type twice shows one badge.
                    view.types.filter { it.isNotEmpty() }.distinct().forEach { TypeBadge(it) }
                    if (verdict.isNotEmpty()) VerdictPill(tr(verdict), verdictGrey)
                }
                FocusFact(tr("HELD ITEM"), heldItem ?: "-", labelMetrics, Modifier.weight(1.8f))
            }
        }
    }
}
