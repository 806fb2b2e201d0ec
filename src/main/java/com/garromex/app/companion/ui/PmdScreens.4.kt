package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.pmdMovePp
import com.garromex.app.companion.i18n.tr

/**
 * Scrollable contents of the member window: portrait, names and level,
 * HP with its bar, belly and IQ when known, held item and the move list.
 * With [livePp] the moves show their current PP, otherwise their full PP.
 */
@Composable
private fun PmdMemberWindowBody(
    metrics: GbaTextMetrics,
    view: MonView,
    bigMetrics: GbaTextMetrics,
    belly: Pair<Int, Int>?,
    iq: Int?,
    livePp: Boolean,
) {
    val scroll = rememberScrollState()
    // dpadScroll and verticalScroll share one ScrollState, so D-pad steps and touch drags move the
    // same offset. Each D-pad step is passed as three text lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dpadScroll(scroll, RectangleShape, metrics.lineHeight * 3)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Portrait and bar heights use bigMetrics units, so they scale with the large text
            // rather than the body text.
            PmdPortrait(view.species, bigMetrics.u * 40)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PmdText(view.shownName, bigMetrics, PmdColors.NAME)
                PmdText(view.name, metrics)
                PmdText(tr("Lv") + " " + view.level, metrics, PmdColors.FLOOR_LABEL)
            }
        }
        PmdStatLine(tr("HP"), "${view.hp}/${view.maxHp}", metrics)
        PmdBar(
            view.hp,
            view.maxHp,
            PmdColors.HP,
            PmdColors.HP_LOST,
            Modifier.fillMaxWidth().height(bigMetrics.u * 4),
        )
        // A null belly or IQ hides that line entirely instead of showing a placeholder.
        belly?.let { (current, max) ->
            PmdStatLine(tr("BELLY"), "$current/$max", metrics)
        }
        iq?.let {
            PmdStatLine(tr("IQ"), it.toString(), metrics)
        }
        // A null held item shows the translated NONE.
        PmdStatLine(tr("HELD ITEM"), view.heldItem ?: tr("NONE"), metrics)
        Spacer(Modifier.height(2.dp))
        for (move in view.moves) {
            val maxPp = pmdMovePp(move.id)
            // Without livePp the move's stored PP is ignored and the table value fills both
            // numbers, e.g. 20/20.
            val pp = if (livePp) move.pp else maxPp
            Row(Modifier.fillMaxWidth()) {
                PmdText(move.name, metrics, PmdColors.MOVE, Modifier.weight(1f))
                // Moves without a known PP table entry show only the bare value.
                PmdText(if (maxPp > 0) "$pp/$maxPp" else pp.toString(), metrics)
            }
        }
    }
}
