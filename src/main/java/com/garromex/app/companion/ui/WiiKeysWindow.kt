/*
 * Builds a modal dialog for choosing the keys.bin file: a title box, then a list window holding a
 * scrollable text block and a fixed row of two buttons. The text block shows the game name, an
 * explanation in the smaller metrics, and the current keys name when there is one. The dialog
 * keeps no state of its own, and its spacing is in multiples of m.u so it scales with the metrics.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

/**
 * WII KEYS window, styled like the other option dialogs (title box + list
 * window + two bottom buttons). It asks for the keys.bin file of the user's
 * own Wii, which the app keeps for every Wii game.
 */
@Composable
fun WiiKeysWindow(
    game: String,
    keysName: String?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onAdd: () -> Unit,
    onClose: () -> Unit,
) {
    // Width is capped at 620dp. The overlay, the title's back action and CANCEL all call onClose,
    // so closing behaves the same whichever one the user picks.
    OptionOverlay(onClose, Modifier.widthIn(max = 620.dp)) {
        Column {
            OptionTitleWindow(tr("WII KEYS"), m, onBack = onClose)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = m.u * 6,
                        vertical = m.u * 2,
                    ),
                ) {
                    // weight(1f, fill = false) lets this block shrink and scroll when height is
                    // short without stretching when it is not, which keeps the button row below it
                    // on screen.
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                        // maxLines = Int.MAX_VALUE lets long game names wrap in full instead of
                        // being cut.
                        GbaText(game, OptionColors.value, OptionColors.valueShadow, m, maxLines = Int.MAX_VALUE)
                        Spacer(Modifier.height(m.u * 4))
                        GbaText(
                            tr("A Wii disc is read with your own Wii's keys. Back up your Wii with BootMii and pick the keys.bin file it saved next to the backup. The app keeps it for every Wii game."),
                            OptionColors.label,
                            OptionColors.labelShadow,
                            small,
                            maxLines = Int.MAX_VALUE,
                        )
                        // When keysName is null, both the spacer and the line are left out, so no
                        // empty gap remains.
                        if (keysName != null) {
                            Spacer(Modifier.height(m.u * 4))
                            GbaText(keysName, OptionColors.value, OptionColors.valueShadow, small, maxLines = Int.MAX_VALUE)
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = m.u * 6, bottom = m.u * 2),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons take weight(1f), so they split the row's width equally
                        // after the spacing.
                        OptionButton(tr("CANCEL"), m, onClose, modifier = Modifier.weight(1f))
                        OptionButton(
                            tr("PICK KEYS.BIN"),
                            m,
                            onAdd,
                            modifier = Modifier.weight(1f),
                            registerFocus = true,
                        )
                    }
                }
            }
        }
    }
}
