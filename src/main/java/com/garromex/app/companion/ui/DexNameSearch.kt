package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

private const val KEY_COLUMNS = 7

/**
 * In-Game GBA POKÉDEX-NAME virtual keyboard — no Android soft keyboard.
 *
 * The [keys] are laid out in rows of `KEY_COLUMNS`, each row taking an equal slice
 * of the remaining height. Keys not in [live] are greyed and do nothing when pressed;
 * the first live key takes the initial focus.
 *
 * A one-line readout above the grid shows the query and a CLEAR button. Backspace
 * + OK row sits directly beneath the grid. OK (and Back) close the keyboard.
 */
@Composable
fun DexNameSearch(
    query: String,
    keys: List<Char>,
    live: Set<Char>,
    /** Body metrics — key labels + readout, so the whole keyboard keeps one size. */
    m: GbaTextMetrics,
    /** Smaller metrics for the buttons (CLEAR / DEL / OK). */
    small: GbaTextMetrics,
    onQuery: (String) -> Unit,
    /** OK and Back — leave the keyboard. */
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val u = m.u
    // Back does the same as OK and leaves the query as typed; nothing here restores an earlier
    // value.
    CompanionBackHandler(onBack = onClose)

    // Null when keys is empty or none is live; then no cell is marked active. A live character
    // listed twice marks both of its cells active.
    val firstLive = keys.firstOrNull { it in live }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(u * 4),
    ) {
        OptionTitleWindow(title = tk("NAME"), metrics = m, onBack = onClose)

        // Query readout + CLEAR.
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(horizontal = 8 * u, vertical = u * 4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trailing underscore acts as a cursor and is drawn even when the query is
                // empty.
                GbaText(query + "_", OptionColors.value, OptionColors.valueShadow, m, Modifier.weight(1f))
                Spacer(Modifier.width(u * 4))
                // Skips the callback on an empty query so CLEAR never reports an unchanged value.
                OptionButton(
                    label = tk("CLEAR"), metrics = small,
                    onClick = { if (query.isNotEmpty()) onQuery("") },
                )
            }
        }

        // Key grid: each row takes an equal slice of the remaining height and every
        // cell fills it (fillMaxHeight).
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth().weight(1f)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(u * 3),
            ) {
                // Each row holds at most KEY_COLUMNS keys, e.g. 26 keys give rows of 7, 7, 7 and
                // 5, and the last row gets two spacers.
                keys.chunked(KEY_COLUMNS).forEach { chunk ->
                    Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        chunk.forEach { c ->
                            KeyCell(
                                label = c.toString(),
                                live = c in live,
                                active = c == firstLive,
                                m = m,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            ) {
                                // Dead keys still receive clicks, so this check is what keeps them
                                // from changing the query.
                                if (c in live) onQuery(query + c)
                            }
                        }
                        // Pad a short last row so its keys keep the same width.
                        repeat(KEY_COLUMNS - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // Backspace + OK, side by side under the grid.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(u * 4)) {
            OptionButton(
                label = tk("DEL"), metrics = small, modifier = Modifier.weight(1f),
                onClick = { if (query.isNotEmpty()) onQuery(query.dropLast(1)) },
                contentDescription = tr("Delete a letter"),
            )
            OptionButton(label = tk("OK"), metrics = small, value = true, onClick = onClose, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * One keyboard key: a rounded cell that is highlighted while focused. Live keys use
 * the label colours, dead keys the muted ones. Sizes are passed in [m] so every key
 * matches the rest of the card.
 */
@Composable
private fun KeyCell(
    label: String,
    live: Boolean,
    active: Boolean,
    m: GbaTextMetrics,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val u = m.u
    val interaction = remember { MutableInteractionSource() }
    // The highlight follows focus, not presses, so the same interaction source must reach
    // soundClickable below.
    val focused by interaction.collectIsFocusedAsState()
    val ink = if (live) OptionColors.label to OptionColors.labelShadow else OptionColors.muted to OptionColors.mutedShadow
    Box(
        modifier = modifier
            .focusStart(active)
            .clip(PixelRoundedShape(u * 2))
            .background(if (focused) OptionColors.rowSelected else Color.Transparent)
            .soundClickable(interaction, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        GbaText(label, ink.first, ink.second, m, bold = gameBoldLabels())
    }
}
