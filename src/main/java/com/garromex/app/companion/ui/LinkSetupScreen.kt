package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LinkSetupFlow
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The link play setup screen: up to four game slots, a start button, and a
 * game picker shown over everything while a slot is being chosen.
 */
@Composable
fun <T : Any> LinkSetupScreen(
    flow: LinkSetupFlow<T>,
    m: GbaTextMetrics,
    starting: Boolean,
    label: (T) -> String,
    key: (T) -> String,
    onPick: (slot: Int) -> Unit,
    onStart: () -> Unit,
    onClose: () -> Unit,
) {
    val slots = flow.slots
    // The picker is drawn after the column, so it sits on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Closing is not offered while the link is starting
            ToolHeader(
                title = tk("LINK PLAY"),
                toolId = "LINK",
                m = m,
                onBack = if (!starting) onClose else null,
            )
            Spacer(Modifier.height(m.u * 4))
            // weight with fill = false lets the window shrink to its content but never take more
            // than the height left, so the start button stays on screen.
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f, fill = false)) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Adding is capped at four slots. onPick drops taps while starting; its remember
                    // key on starting rebuilds the lambda when that changes. onAdd is keyed on
                    // slots so it never uses a stale size.
                    LinkSlots(
                        games = List(slots.size) { i ->
                            tr("GAME {0}", i + 1) to flow.rowLabel(i, label, key)
                        },
                        showAdd = slots.size < 4 && !starting,
                        m = m,
                        onPick = remember(starting, onPick) { { slot: Int -> if (!starting) onPick(slot) } },
                        onAdd = remember(onPick, slots) { { onPick(slots.size) } },
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Unweighted, this text is measured before the weighted slot list, so the list
                    // shrinks first when space runs out.
                    GbaText(
                        text = tr("Up to four GBA games run at once, joined as if by a link cable: trade, battle and mix records at the games' own Pok\u00e9mon Centers. Tap a game to play it (L2 / R2 on a controller). The same game twice plays its second copy on a save of its own."),
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = rememberGbaTextMetrics(0.8f),
                        modifier = Modifier.padding(m.u * 4),
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
            Spacer(Modifier.height(m.u * 4))
            // Right-aligned start button, disabled while the link is starting
            OptionButton(
                label =
                    tr(
                        when {
                            starting -> "STARTING…"
                            else -> "START LINK"
                        },
                    ),
                metrics = m,
                onClick = onStart,
                modifier = Modifier.align(Alignment.End),
                value = true,
                active = flow.canStart && !starting,
            )
        }
        // Game picker for the chosen slot; an existing slot also offers
        // removal through a trailing null entry
        val choice = if (starting) null else flow.choice
        // Starting hides the picker even if the flow still holds an open choice.
        if (choice != null) {
            // Adding a game opens the picker at index slots.size, one past the last slot, so it
            // gets no remove entry and nothing is preselected. Choosing the trailing null labels
            // it REMOVE and passes null to flow.choose.
            OptionSelector(
                title = tk("PICK A GAME"),
                options = choice.games + if (choice.slot < slots.size) listOf(null) else emptyList(),
                selected = slots.getOrNull(choice.slot),
                label = remember(label) { { g: T? -> g?.let(label) ?: tk("REMOVE") } },
                m = m,
                onPick = remember(flow, choice) { { g: T? -> flow.choose(choice, g) } },
                onDismiss = remember(flow, choice) { { flow.dismiss(choice) } },
            )
        }
    }
}
