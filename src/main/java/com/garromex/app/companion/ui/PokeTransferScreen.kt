/*
 * Compose screen that moves Pokémon from the PC of one save, held in state.gen4, into the PC of
 * another, held in state.gen5, and drives everything through a mutable PokeTransferState. The
 * screen reads fields such as picks, arrived, changed, notice and linkBlocker to draw itself, and
 * writes back box indices and the confirmSave and confirmDiscard flags. The user taps cells in the
 * left grid to call state.toggle, and TRANSFER calls state.transfer once six are picked. SAVE and
 * leaving with changes both go through a confirmation dialog before onSave or onBack is called.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

@Composable
fun PokeTransferScreen(
    state: PokeTransferState,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    onSave: () -> Unit,
    /** Disables the action buttons while true. */
    busy: Boolean = false,
    /** Icon loaders for the two PC grids; when both are null the names button is hidden. */
    gen4Loader: MonIconLoader? = null,
    gen5Loader: MonIconLoader? = null,
) {
    // body is used at full scale for the status line, and small at 0.8 scale is passed to both
    // grids, while m sizes the header, buttons and spacing.
    val body = rememberGbaTextMetrics(1f)
    val small = rememberGbaTextMetrics(0.8f)
    // Leaving with unsaved changes asks first.
    val back: () -> Unit = {
        if (state.changed) state.confirmDiscard = true else onBack()
    }
    // Observing the revision makes every badge on screen track the edits.
    val revision = state.revision

    // Children of the Box are drawn in order, so the dialogs declared after the Column cover the
    // whole screen content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ToolHeader(
                title = tk("POKé TRANSFER"),
                toolId = "TRANSFER",
                m = m,
                detail = "${state.gen4Label} · ${state.gen5Label}",
                onBack = back,
            )
            Spacer(Modifier.height(m.u * 4f))

            // Both PCs, side by side where there is width to spare, stacked otherwise.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The layout is wide only when the width exceeds 1.1 times the height. For
                // example, 800×600 dp gives 800 > 660, so the panes sit in a Row, while 600×800 dp
                // stacks them in a Column.
                val wide = maxWidth > maxHeight * 1.1f

                @Composable
                fun gen4Pane(modifier: Modifier) {
                    // state.gen4.data must be a MonSave for this cast to succeed.
                    val save = state.gen4.data as MonSave
                    // A cell counts as selected when its path is in state.picks, and tapping it
                    // hands the path to state.toggle. Box changes are written straight into
                    // state.boxGen4.
                    BoxGrid(
                        save = save, box = state.boxGen4,
                        onBox = { state.boxGen4 = it },
                        metrics = m, small = small, loader = gen4Loader,
                        modifier = modifier,
                        title = tr(
                            "{0} · PC", state.gen4Label,
                        ),
                        isSelected = { path -> path in state.picks },
                        isMoved = { false },
                        onTap = { path -> state.toggle(path) },
                    )
                }

                @Composable
                fun gen5Pane(modifier: Modifier) {
                    val save = state.gen5.data as MonSave
                    // This grid highlights the paths listed in state.arrived, and its empty onTap
                    // makes it view-only.
                    BoxGrid(
                        save = save, box = state.boxGen5,
                        onBox = { state.boxGen5 = it },
                        metrics = m, small = small, loader = gen5Loader,
                        modifier = modifier,
                        title = tr(
                            "{0} · PC", state.gen5Label,
                        ),
                        isSelected = { path -> path in state.arrived },
                        isMoved = { false },
                        onTap = { },
                    )
                }

                // Each pane gets weight 1, so the two PCs split the available width or height
                // equally.
                if (wide) {
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4f),
                        verticalAlignment = Alignment.Top,
                    ) {
                        gen4Pane(Modifier.weight(1f).fillMaxHeight())
                        gen5Pane(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(m.u * 4f),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        gen4Pane(Modifier.weight(1f).fillMaxWidth())
                        gen5Pane(Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }

            Spacer(Modifier.height(m.u * 4f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.u * 4f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val count = state.picks.size
                // The first matching case wins: a link blocker, then a notice, then the pick
                // count, then the unsaved hint. For example, with no blocker or notice and three
                // picks, the text reads "3 of 6 picked".
                val notice = when {
                    state.linkBlocker != null ->
                        state.linkBlocker!!
                    state.notice != null ->
                        state.notice!!
                    count == 6 -> tr(
                        "Six picked: TRANSFER sends them to {0}", state.gen5Label,
                    )
                    count > 0 -> tr(
                        "{0} of 6 picked", count,
                    )
                    state.changed -> tr("Not saved yet")
                    else -> tr(
                        "Pick six Pokémon in {0}'s PC to send to {1}",
                        state.gen4Label, state.gen5Label,
                    )
                }
                // Warning colours are used for a link blocker, or for a notice shown while nothing
                // has arrived yet.
                val warning = state.linkBlocker != null ||
                    (state.notice != null && state.arrived.isEmpty())
                GbaText(
                    notice,
                    if (warning) OptionColors.value else OptionColors.onBackdrop,
                    if (warning) OptionColors.valueShadow else OptionColors.onBackdropShadow,
                    body,
                    Modifier.weight(1f),
                    maxLines = 2,
                )
                // TRANSFER is enabled only with no link blocker, exactly six picks and no
                // operation in progress.
                OptionButton(
                    tk("TRANSFER"), m,
                    onClick = { state.transfer() },
                    value = true,
                    active = state.linkBlocker == null && count == 6 && !busy,
                )
                // Only offered when the grids have icon loaders.
                if (gen4Loader != null || gen5Loader != null) {
                    MonNamesButton(m)
                }
                // UNDO ALL and SAVE are enabled only when there are unsaved changes and busy is
                // false.
                OptionButton(
                    tk("UNDO ALL"), m,
                    onClick = { state.undoAll() },
                    active = state.changed && !busy,
                )
                OptionButton(
                    tk("SAVE"), m,
                    onClick = { state.confirmSave = true },
                    value = true,
                    active = state.changed && !busy,
                )
            }
        }

        // The flag is cleared before onSave runs, so the dialog closes whatever onSave does.
        // Dismissing only clears the flag.
        if (state.confirmSave) {
            OptionConfirm(
                title = tk("SAVE BOTH?"),
                message = tr(
                    "Both saves are written the way the game saves, each " +
                        "backed up to garromex-backups first. If the second " +
                        "can't be written, the first is put back, so no " +
                        "Pokémon is lost or copied.",
                ),
                confirmLabel = tk("SAVE"), m = m,
                onConfirm = { state.confirmSave = false; onSave() },
                onDismiss = { state.confirmSave = false },
            )
        }
        // Confirming calls onBack directly rather than back, so it skips the changed check that
        // opened this dialog.
        if (state.confirmDiscard) {
            OptionConfirm(
                title = tk("DISCARD CHANGES?"),
                message = tr(
                    "The Pokémon you sent over aren't saved. Leave without saving?",
                ),
                confirmLabel = tk("DISCARD"), m = m,
                onConfirm = { state.confirmDiscard = false; onBack() },
                onDismiss = { state.confirmDiscard = false },
            )
        }
    }
}
