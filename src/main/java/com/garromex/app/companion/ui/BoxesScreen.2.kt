package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tr

// This file shows part of the Boxes screen: the responsive box layout, the box summary
// and the swap picker. Members declared in other parts and used here:
// private fun boxSwapPickerTitle(swapped: MonView?, metrics: GbaTextMetrics)
// private fun MonPanel(view: MonView, tables: PokedexTables, metrics: GbaTextMetrics, modifier: Modifier, vertical: Boolean, button: PanelButton)
// private fun BoxWindow(view: BoxView, boxIndex: Int, page: Int, state: BoxesUiState, metrics: GbaTextMetrics, onSelect: (Int) -> Unit, modifier: Modifier)

/**
 * Lays out the mon panel and the box window: side by side when the space is at least as wide
 * as it is tall, stacked otherwise. The box window takes the space the panel leaves.
 */
@Composable
private fun BoxWithConstraintsScope.BoxesScreenLayout(
    scale: Float,
    box: BoxView,
    boxIndex: Int,
    page: Int,
    state: BoxesUiState,
    metrics: GbaTextMetrics,
    onSelect: (Int) -> Unit,
    mon: MonView,
    tables: PokedexTables,
    button: PanelButton,
) {
    // A square space counts as landscape.
    val landscape = maxWidth >= maxHeight
    val gap = (4 * scale).dp
    val boxWindow = @Composable { boxModifier: Modifier ->
        BoxWindow(box, boxIndex, page, state, metrics, onSelect, boxModifier)
    }
    if (landscape) {
        // The panel takes 36% of the width, capped at half the height so wide, short screens don't
        // get an oversized panel. At 1000×600 dp that is min(360, 300) = 300 dp.
        val panelWidth = minOf(maxWidth * 0.36f, maxHeight * 0.5f)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            MonPanel(mon, tables, metrics, Modifier.width(panelWidth).fillMaxHeight(), false, button)
            // The box window gets whatever width the panel and gap leave.
            boxWindow(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // The panel takes 30% of the height, capped at 45% of the width. At 400×800 dp that is
        // min(240, 180) = 180 dp.
        val panelHeight = minOf(maxHeight * 0.3f, maxWidth * 0.45f)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            MonPanel(mon, tables, metrics, Modifier.fillMaxWidth().height(panelHeight), true, button)
            boxWindow(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * Empty slots are dropped, so list positions don't match box slot indices.
 */
fun boxSummaryList(box: BoxView): List<MonView> =
    box.mons.filterNotNull()

/**
 * Lets the player pick the party POKéMON to swap with a box mon. Party members holding MAIL
 * can't be picked.
 *
 * @param swapped the box mon held for the swap.
 * @param party the party POKéMON the swapped mon can trade places with.
 * @param onCancel cancels the swap and returns control to the box.
 * @param onPick swaps [swapped] with the given party mon.
 */
@Composable
fun BoxSwapPicker(
    swapped: MonView?,
    party: List<MonView>,
    onCancel: () -> Unit,
    onPick: (Int, MonView) -> Unit,
) {
    // A party of six or more gets the shorter prompt.
    val title = if (party.size >= 6) tr("Swap {0} for?", swapped?.shownName ?: "")
    else tr("Swap {0} with which POKéMON?", swapped?.shownName ?: "")
    val metrics = rememberGbaTextMetrics()

    // The back gesture cancels the swap like the CANCEL button.
    CompanionBackHandler(onBack = onCancel)

    // The party grid takes the space left above the title window.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(3 * metrics.u),
    ) {
        // The mail check is repeated here so a mail holder never reaches onPick, whatever
        // PartyGrid does with disabled entries. indexOf returns the first equal entry, so the
        // reported index points at the earlier of two equal views.
        PartyGrid(
            party,
            selectedSlot = -1,
            onMonPick = remember(party, onPick) {
                { mon -> if (!holdsMail(mon)) onPick(party.indexOf(mon), mon) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            isDisabled = ::holdsMail,
        )
        OptionTitleWindow(
            title,
            metrics,
            header = { boxSwapPickerTitle(swapped, metrics) },
            columns = 2,
        ) {
            OptionButton(
                tr("CANCEL"),
                metrics,
                onClick = onCancel,
                modifier = Modifier.padding(start = 8 * metrics.u),
            )
        }
    }
}

/** Whether the mon holds a MAIL item. */
private fun holdsMail(view: MonView): Boolean = view.heldItemId in MAIL_ITEMS
