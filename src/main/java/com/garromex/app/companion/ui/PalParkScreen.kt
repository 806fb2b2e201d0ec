/*
 * Builds the Pal Park screen from one shared PalParkState: a GBA PC grid and a DS PC grid, a
 * status line, action buttons, and confirm dialogs layered on top. Taps on the GBA grid toggle
 * picks in the state. MIGRATE calls state.migrate. The DS grid highlights arrived slots and
 * ignores taps. SAVE and back-with-changes only raise flags on the state; the matching dialog then
 * calls onSave or onBack and clears its flag. While busy is true, MIGRATE, UNDO ALL and SAVE are
 * inactive.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The Pal Park screen: pick six Pokémon in the GBA save's PC and
 * MIGRATE them into the DS save's PC. Nothing is written until SAVE,
 * which writes both saves.
 */
@Composable
fun PalParkScreen(
    state: PalParkState,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    onSave: () -> Unit,
    busy: Boolean = false,
    gbaLoader: MonIconLoader? = null,
    dsLoader: MonIconLoader? = null,
) {
    // Back with unsaved changes asks before discarding them.
    val onBackOrDiscard: () -> Unit = remember(state, onBack) { {
        // If there are changes, setting confirmDiscard makes the discard dialog below appear
        // instead of leaving. The lambda is remembered with state and onBack as keys, so it is
        // rebuilt when either one changes.
        if (state.changed) state.confirmDiscard = true else onBack()
    } }

    // The status line uses full-scale metrics. The 0.8-scale metrics are passed to both grids as
    // their small text size.
    val rowMetrics = rememberGbaTextMetrics(1f)
    val smallMetrics = rememberGbaTextMetrics(0.8f)
    // The blocker is read once per composition. When it is non-null, it disables MIGRATE, takes
    // over the status message and switches the message to the warning colours.
    val blocker = state.linkBlocker
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header with both save labels as its badge.
            ToolHeader(
                title = tk("PAL PARK"),
                toolId = "PALPARK",
                m = m,
                detail = "${state.gba.label} · ${state.ds.label}",
                onBack = onBackOrDiscard,
            )
            // Every gap on the screen is four times the metrics unit m.u, so spacing scales with
            // the text size.
            Spacer(Modifier.height(m.u * 4))
            // Two boxes side by side (GBA left, DS right) when the area
            // is wider than 1.1× its height, stacked otherwise.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Each pane is a composable lambda that takes its modifier. This lets the same
                // grid be placed with fillMaxHeight in a row or with fillMaxWidth in a column.
                // Both panes pass an isMoved that always returns false.
                val gbaPane = @Composable { paneModifier: Modifier ->
                    BoxGrid(
                        save = state.dataGba,
                        box = state.boxGba,
                        onBox = { state.boxGba = it },
                        metrics = m,
                        small = smallMetrics,
                        loader = gbaLoader,
                        modifier = paneModifier,
                        title = tr("{0} · PC", state.gba.label),
                        isSelected = { slot -> slot in state.picks },
                        isMoved = { false },
                        onTap = { slot -> state.toggle(slot) },
                    )
                }
                val dsPane = @Composable { paneModifier: Modifier ->
                    BoxGrid(
                        save = state.dataDs,
                        box = state.boxDs,
                        onBox = { state.boxDs = it },
                        metrics = m,
                        small = smallMetrics,
                        loader = dsLoader,
                        modifier = paneModifier,
                        title = tr("{0} · PC", state.ds.label),
                        isSelected = { slot -> slot in state.arrived },
                        isMoved = { false },
                        onTap = {},
                    )
                }
                // For example, an area 800 wide and 700 high gives 800 > 770, so the panes sit
                // side by side. An area 700 by 700 gives 700 > 770, which is false, so the panes
                // are stacked.
                if (maxWidth > maxHeight * 1.1f) {
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split the space evenly between the two panes.
                        gbaPane(Modifier.weight(1f).fillMaxHeight())
                        dsPane(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(m.u * 4),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        gbaPane(Modifier.weight(1f).fillMaxWidth())
                        dsPane(Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
            Spacer(Modifier.height(m.u * 4))
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val picks = state.picks.size
                // The message follows a fixed order: blocker first, then notice, then the pick
                // count. For example, with no blocker or notice, 3 picks gives "3 of 6 picked",
                // and 0 picks after a migration gives "Not saved yet".
                val message = blocker ?: state.notice ?: when {
                    picks == 6 -> tr("Six picked: MIGRATE brings them to {0}", state.ds.label)
                    picks > 0 -> tr("{0} of 6 picked", picks)
                    state.changed -> tr("Not saved yet")
                    else -> tr(
                        "Pick six Pokémon in {0}'s PC to bring to {1}",
                        state.gba.label,
                        state.ds.label,
                    )
                }
                // A notice shows in warning colours only while nothing has arrived. A notice shown
                // after a migration uses the normal backdrop colours.
                val warn = blocker != null || (state.notice != null && state.arrived.isEmpty())
                GbaText(
                    message,
                    if (warn) OptionColors.value else OptionColors.onBackdrop,
                    if (warn) OptionColors.valueShadow
                    else OptionColors.onBackdropShadow,
                    rowMetrics,
                    Modifier.weight(1f),
                    maxLines = 2,
                )
                // MIGRATE is enabled only with exactly six picks, no blocker and no work in
                // progress.
                OptionButton(
                    tk("MIGRATE"),
                    m,
                    { state.migrate() },
                    value = true,
                    active = blocker == null && picks == 6 && !busy,
                )
                // The names button only shows when an icon loader is given.
                if (gbaLoader != null || dsLoader != null) {
                    // The names button appears when at least one of the two loaders is present.
                    MonNamesButton(m)
                }
                // UNDO ALL is enabled only when something has changed.
                OptionButton(
                    tk("UNDO ALL"),
                    m,
                    { state.undoAll() },
                    active = state.changed && !busy,
                )
                // SAVE does not write anything itself. It only opens the confirmation dialog, and
                // the dialog's confirm action is what calls onSave.
                OptionButton(
                    tk("SAVE"),
                    m,
                    { state.confirmSave = true },
                    value = true,
                    active = state.changed && !busy,
                )
            }
        }
        // The flag is cleared before onSave runs, so the dialog closes on confirm as well as on
        // dismiss.
        if (state.confirmSave) {
            OptionConfirm(
                title = tk("SAVE BOTH?"),
                message = tr(
                    "Both saves are written the way the game saves, each backed up to garromex-backups first. If the second can't be written, the first is put back, so no Pokémon is lost or copied.",
                ),
                confirmLabel = tk("SAVE"),
                m = m,
                onConfirm = { state.confirmSave = false; onSave() },
                onDismiss = { state.confirmSave = false },
            )
        }
        // Confirming calls the plain onBack rather than onBackOrDiscard, so leaving does not ask
        // again.
        if (state.confirmDiscard) {
            OptionConfirm(
                title = tk("DISCARD CHANGES?"),
                message = tr(
                    "The Pokémon you brought over aren't saved. Leave without saving?",
                ),
                confirmLabel = tk("DISCARD"),
                m = m,
                onConfirm = { state.confirmDiscard = false; onBack() },
                onDismiss = { state.confirmDiscard = false },
            )
        }
    }
}
