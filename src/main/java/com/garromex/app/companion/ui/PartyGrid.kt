package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView

/**
 * The party as a grid of two columns and three rows of party slots (party[0] top left, party[1]
 * top right ...). A tap on a slot hands its mon to [onPick]; [dimmed] slots are drawn faded and
 * take no taps; the slot at [highlightSlot] is marked; [rowTrailing] draws over a slot's corner.
 */
@Composable
fun PartyGrid(
    party: List<MonView>,
    highlightSlot: Int,
    onPick: (MonView) -> Unit,
    modifier: Modifier = Modifier,
    dimmed: (MonView) -> Boolean = { false },
    rowTrailing: @Composable BoxScope.(MonView) -> Unit = {},
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (row in 0 until 3) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (col in 0 until 2) {
                    val slot = row * 2 + col
                    val mon = party.getOrNull(slot)
                    Box(Modifier.weight(1f).fillMaxSize()) {
                        if (mon != null) {
                            val off = dimmed(mon)
                            ModernPartySlot(
                                mon, slot == highlightSlot, { onPick(mon) },
                                Modifier.fillMaxSize().alpha(if (off) 0.5f else 1f), enabled = !off,
                            )
                            rowTrailing(mon)
                        }
                    }
                }
            }
        }
    }
}
