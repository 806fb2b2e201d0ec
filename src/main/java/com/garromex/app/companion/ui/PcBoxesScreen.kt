/*
 * Picks which save-editor page fills the screen from the shared PcBoxesState, then adds the edit
 * sheets and the save and discard prompts on top of it. The missing list, the open Pokémon's page
 * and the main page are exclusive. The main page stacks a header, a row of page tabs, the chosen
 * page's body and a status row with UNDO ALL and SAVE. The POKéMON body puts the party strip over
 * the current box grid, beside or above a column of actions. Every tap writes to the state object
 * (selected, moving, detail, editing, the confirm flags), and reading its revision makes each edit
 * redraw.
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
import com.garromex.app.companion.data.save.MissingDex
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The save editor's main screen for one game: POKéMON (party and PC boxes), BAG and TRAINER
 * pages, the open Pokémon's page, the MISSING list and the edit sheets. Nothing is written until
 * SAVE; [onSave] writes the editor's bytes.
 */
@Composable
fun PcBoxesScreen(
    state: PcBoxesState,
    title: String,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    onSave: () -> Unit,
    busy: Boolean = false,
    iconLoader: MonIconLoader? = null,
    spriteLoader: MonSpriteLoader? = null,
    onTrade: () -> Unit = {},
    onMissing: () -> Unit = {},
    onGet: (MissingDex.Owned) -> Unit = {},
) {
    // Smaller metrics for captions and cells, shared by every page below.
    val small = rememberGbaTextMetrics(0.8f)
    // Read so every edit recomposes the screen.
    state.revision
    // The properties are copied to locals because Kotlin cannot smart-cast a mutable property of
    // another object.
    val missing = state.missing
    val detail = state.detail
    // The missing list wins over the Pokémon page: with both set, the list shows, and closing it
    // falls back to the Pokémon page rather than the main page.
    when {
        missing != null -> Box(Modifier.fillMaxSize()) {
            AppBackdrop()
            MissingPage(state, missing, m, small, onGet) { state.missing = null }
        }
        detail != null -> MonPage(state, detail, m, small, iconLoader, spriteLoader) { state.detail = null }
        else -> PcMainPage(state, title, m, small, onBack, busy, iconLoader, onTrade, onMissing)
    }
    // The edit sheets come after whichever page is chosen, so they are reachable from all three.
    PcEditOverlays(state, m)
    // The flag is cleared before onSave runs, so the prompt is gone whatever the save does.
    if (state.confirmSave) {
        OptionConfirm(
            title = tk("SAVE?"),
            message = tr("The save is written the way the game saves, backed up to garromex-backups first."),
            confirmLabel = tk("SAVE"),
            m = m,
            onConfirm = { state.confirmSave = false; onSave() },
            onDismiss = { state.confirmSave = false },
        )
    }
    // Confirming calls onBack directly, not state.back as the header does.
    if (state.confirmDiscard) {
        OptionConfirm(
            title = tk("DISCARD CHANGES?"),
            message = tr("Your changes aren't saved. Leave without saving?"),
            confirmLabel = tk("DISCARD"),
            m = m,
            onConfirm = { state.confirmDiscard = false; onBack() },
            onDismiss = { state.confirmDiscard = false },
        )
    }
}

/**
 * The main page: header, page tabs with TRADE at the far end, the chosen page's body, and a status
 * row with the undo and save buttons.
 */
@Composable
private fun PcMainPage(
    state: PcBoxesState,
    title: String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onBack: () -> Unit,
    busy: Boolean,
    iconLoader: MonIconLoader?,
    onTrade: () -> Unit,
    onMissing: () -> Unit,
) {
    // BAG and TRAINER are offered by the editors that keep a bag.
    val bag = state.editor as? TrainerBagEditor
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // Back is ignored while busy.
            ToolHeader(tk("SAVE EDITOR"), "EDIT", m, title, { if (!busy) state.back(onBack) })
            Spacer(Modifier.height(m.u * 4))
            Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.CenterVertically) {
                // Without a bag editor only the POKéMON tab is listed.
                PcBoxesState.Page.entries.filter { bag != null || it == PcBoxesState.Page.POKEMON }.forEach { p ->
                    OptionButton(
                        tk(when (p) {
                            PcBoxesState.Page.POKEMON -> "POKéMON"
                            PcBoxesState.Page.BAG -> "BAG"
                            PcBoxesState.Page.TRAINER -> "TRAINER"
                        }),
                        m, { state.page = p; state.notice = null }, value = state.page == p,
                    )
                }
                Spacer(Modifier.weight(1f))
                OptionButton(tk("TRADE"), m, onTrade, active = !busy)
            }
            Spacer(Modifier.height(m.u * 4))
            val body = Modifier.weight(1f).fillMaxWidth()
            // When bag is null, MonsPage shows whatever state.page holds.
            when {
                bag != null && state.page == PcBoxesState.Page.BAG -> BagPage(state, bag, m, body)
                bag != null && state.page == PcBoxesState.Page.TRAINER -> TrainerPage(state, bag, m, small, body, onMissing)
                else -> MonsPage(state, m, small, iconLoader, body)
            }
            Spacer(Modifier.height(m.u * 4))
            Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.CenterVertically) {
                val moving = state.moving
                // The status line shows the notice first, then the move prompt, then the unsaved
                // reminder, else nothing. A moving ref with no mon gives an empty name in the
                // prompt.
                val line = state.notice ?: when {
                    moving != null -> tr("Tap where {0} goes", state.editor.monAt(moving)?.let(::monLabel) ?: "")
                    state.changed -> tr("Not saved yet")
                    else -> ""
                }
                GbaText(
                    line, OptionColors.onBackdrop, OptionColors.onBackdropShadow, m,
                    Modifier.weight(1f), maxLines = 2,
                )
                // NAMES is offered only with an icon loader, since without one the cells already
                // show names.
                if (iconLoader != null) MonNamesButton(m)
                // Both buttons stay inactive until something has changed, and while busy.
                OptionButton(tk("UNDO ALL"), m, { state.undoAll() }, active = state.changed && !busy)
                OptionButton(tk("SAVE"), m, { state.confirmSave = true }, value = true, active = state.changed && !busy)
            }
        }
    }
}

/** The POKéMON page: the party over the current box, and what can be done with the pick. */
@Composable
private fun MonsPage(
    state: PcBoxesState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    iconLoader: MonIconLoader?,
    modifier: Modifier,
) {
    val data = state.data
    // A selection on an empty slot counts as no pick, so DETAILS and MOVE stay inactive.
    val picked = state.selected?.takeIf { state.editor.monAt(it) != null }
    BoxWithConstraints(modifier) {
        // Wide means the width is more than 1.1 times the height. For example, 400 by 360 gives
        // 400 > 396, so the actions go beside the grids.
        val wide = maxWidth > maxHeight * 1.1f
        // The pane and the actions are lambdas so the same content fits in either the row or the
        // column layout.
        val pane = @Composable { paneModifier: Modifier ->
            Column(paneModifier, verticalArrangement = Arrangement.spacedBy(m.u * 3)) {
                // A party slot is marked when it is the selection or the mon being moved.
                PartyStrip(
                    save = data, small = small, loader = iconLoader,
                    label = tr("{0} · PARTY", data.trainerName), cols = 6,
                    highlight = { it == state.selected || it == state.moving },
                    onToggle = { state.tap(it) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Box slots are wrapped as MonRef.Pc, so selection, move and tap compare against
                // the same refs as the party.
                BoxGrid(
                    save = data, box = state.box, onBox = { state.box = it },
                    metrics = m, small = small, loader = iconLoader,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    isSelected = { MonRef.Pc(it) == state.selected },
                    isMoved = { MonRef.Pc(it) == state.moving },
                    onTap = { state.tap(MonRef.Pc(it)) },
                )
            }
        }
        val actions = @Composable { actionModifier: Modifier ->
            Column(actionModifier, verticalArrangement = Arrangement.spacedBy(m.u * 3)) {
                OptionButton(tk("DETAILS"), m, { state.detail = picked }, active = picked != null)
                // MOVE turns the pick into the moving ref and drops the selection. The next tap
                // goes through state.tap.
                OptionButton(tk("MOVE"), m, { state.moving = picked; state.selected = null }, active = picked != null)
                // Release works only on PC slots. With a party pick the button is inactive.
                OptionButton(
                    tk("RELEASE"), m,
                    { (picked as? MonRef.Pc)?.let { state.editing = PcBoxesState.Editing.Release(it.at) } },
                    active = picked is MonRef.Pc,
                )
                // The box actions work on the box now shown and need no pick.
                OptionButton(tk("RENAME BOX"), m, { state.editing = PcBoxesState.Editing.RenameBox(state.box) })
                OptionButton(tk("SORT BOX"), m, { state.editing = PcBoxesState.Editing.SortBox(state.box) })
                OptionButton(tk("SEARCH"), m, { state.editing = PcBoxesState.Editing.Search })
            }
        }
        if (wide) Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            pane(Modifier.weight(1f).fillMaxHeight())
            actions(Modifier.fillMaxHeight())
        } else Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
            pane(Modifier.weight(1f).fillMaxWidth())
            actions(Modifier.fillMaxWidth())
        }
    }
}
