package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.companion.data.BoxChangeResult
import com.garromex.app.companion.data.BoxMoveResult
import com.garromex.app.companion.data.BoxSortResult
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** Shared body for the swap pickers: the box's Pokémon, each shown with its icon. */
@Composable
private fun BoxSwapPicker(
    box: BoxView,
    title: String,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
    metrics: GbaTextMetrics,
) = OptionSwapPicker(
    title, box.mons, 0, metrics, onPick, onDismiss,
    icon = { mon -> MonIcon(mon, metrics.lineHeight * 1.5f) },
)

/** A swap result as its one line. */
fun boxSwapMessage(
    r: BoxSwapResult, boxMon: MonView, partyMon: MonView, boxName: String,
): String = when (r) {
    // {0} is the Pokémon leaving the box for the party; {1} is the party Pokémon taking its slot.
    BoxSwapResult.SWAPPED -> tr("{0} joined, {1} went to {2}. Save in game!",
        boxMon.shownName, partyMon.shownName, boxName)
    BoxSwapResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    BoxSwapResult.IN_BATTLE -> tr("You can't do that during a battle.")
    BoxSwapResult.CHANGED -> tr("The party or the box has changed. Try again.")
    BoxSwapResult.HOLDS_MAIL -> tr("Take the MAIL from {0} first.", partyMon.shownName)
    BoxSwapResult.LAST_MON -> tr("An EGG can't take the place of your last POKéMON that can battle.")
    BoxSwapResult.PARTY_FULL -> tr("Your party is full!")
    BoxSwapResult.BOX_FULL -> tr("{0} is full.", boxName)
    BoxSwapResult.STARTER_PIKACHU ->
        tr("The POKéMON that follows you moves only with the game's own PC.")
    BoxSwapResult.FAILED -> tr("The swap didn't work. Nothing was changed.")
}

/** A swap result as its dialog; OK or dismissing clears the message. */
@Composable
fun BoxSwapNotice(ui: BoxesUiState) {
    // Nothing is shown until a swap message is set. Clearing it from either button hides the
    // dialog on the next composition.
    val message = ui.swapMessage ?: return
    OptionConfirm(
        title = tk(ui.swapTitle),
        body = message,
        action = tk("OK"),
        metrics = rememberGbaTextMetrics(),
        onConfirm = remember(ui) { { ui.swapMessage = null } },
        onDismiss = remember(ui) { { ui.swapMessage = null } },
        null,
    )
}

/** A sort result as its one line. */
fun boxSortMessage(r: BoxSortResult): String = when (r) {
    BoxSortResult.SORTED ->
        tr("Boxes sorted by Pok\u00e9dex number. Save in the game to keep it.")
    BoxSortResult.EMPTY -> tr("There are no Pok\u00e9mon in the boxes.")
    BoxSortResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    BoxSortResult.IN_BATTLE -> tr("You can't do that during a battle.")
    BoxSortResult.FAILED -> tr("The sort didn't work. Nothing was changed.")
}

/** The confirm step of a box change: shown while a box is waiting to become the
 *  current one; confirming clears it and hands the box index on. */
@Composable
fun BoxChangeConfirm(
    ui: BoxesUiState,
    boxes: BoxesView,
    onConfirm: (Int) -> Unit,
) {
    val box = ui.confirmChange ?: return
    OptionConfirm(
        title = tk("CHANGE BOX"),
        body = tr(
            "Make {0} the current box? The game saves, as in the PC. Your save is backed up first.",
            boxes.boxes.getOrNull(box)?.name ?: "",
        ),
        action = tk("CHANGE BOX"),
        metrics = rememberGbaTextMetrics(),
        onConfirm = remember(ui, onConfirm, box) { { ui.confirmChange = null; onConfirm(box) } },
        onDismiss = remember(ui) { { ui.confirmChange = null } },
    )
}

/** A box-change result as its one line. */
fun boxChangeMessage(r: BoxChangeResult, boxName: String): String = when (r) {
    BoxChangeResult.CHANGED -> tr("{0} is the current box. The game is saved.", boxName)
    BoxChangeResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    BoxChangeResult.IN_BATTLE -> tr("You can't do that during a battle.")
    BoxChangeResult.OTHER_SAVE -> tr("Save in the game first, then try again.")
    BoxChangeResult.NO_BACKUP -> tr("Your save couldn't be backed up. Nothing was changed.")
    BoxChangeResult.FAILED -> tr("The box change didn't work.")
}

/** The confirm step of SORT: shown while a sort is asked for; dismissing drops the request. */
@Composable
fun BoxSortConfirm(ui: BoxesUiState, onConfirm: () -> Unit) {
    if (!ui.confirmSort) return
    OptionConfirm(
        title = tk("SORT"),
        body = tr(
            "Sort every box by Pokédex number? Pokémon of the same species go lowest level first. Save in the game afterwards to keep it.",
        ),
        action = tk("SORT"),
        metrics = rememberGbaTextMetrics(),
        onConfirm = onConfirm,
        onDismiss = remember(ui) { { ui.confirmSort = false } },
    )
}

/** A deposit result as its one line: the deposit-specific lines, else the swap words. */
fun boxDepositMessage(r: BoxSwapResult, mon: MonView, boxName: String): String = when (r) {
    BoxSwapResult.SWAPPED -> tr("{0} stored in {1}. Save in game!", mon.shownName, boxName)
    BoxSwapResult.LAST_MON -> tr("That's your last POKéMON that can battle!")
    BoxSwapResult.BOX_FULL -> tr("{0} is full.", boxName)
    // Any other result reuses the swap wording with this Pokémon as both the box and party one, so
    // the MAIL line names the deposited Pokémon.
    BoxSwapResult.FAILED -> tr("That didn't work. Nothing was changed.")
    else -> boxSwapMessage(r, mon, mon, boxName)
}

/** A withdraw result as its one line: the withdraw-specific lines, else the swap words. */
fun boxWithdrawMessage(r: BoxSwapResult, mon: MonView, boxName: String): String = when (r) {
    BoxSwapResult.SWAPPED -> tr("{0} taken from {1}. Save in game!", mon.shownName, boxName)
    BoxSwapResult.PARTY_FULL -> tr("Your party is full!")
    // Other results reuse the swap wording with this one Pokémon filling both name slots.
    BoxSwapResult.FAILED -> tr("That didn't work. Nothing was changed.")
    else -> boxSwapMessage(r, mon, mon, boxName)
}

/** A move result as its one line; names surface in the messages. */
fun boxMoveMessage(r: BoxMoveResult, mon: MonView, boxName: String): String = when (r) {
    BoxMoveResult.MOVED -> tr("{0} moved to {1}.", mon.shownName, boxName)
    BoxMoveResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    BoxMoveResult.IN_BATTLE -> tr("You can't do that during a battle.")
    BoxMoveResult.CHANGED -> tr("The box changed. Look again and try once more.")
    BoxMoveResult.HOLDS_MAIL -> tr("Take the MAIL from {0} first.", mon.shownName)
    BoxMoveResult.BOX_FULL -> tr("{0} is full.", boxName)
    BoxMoveResult.OTHER_SAVE -> tr("Save in the game first, then try again.")
    BoxMoveResult.NO_BACKUP -> tr("Your save couldn't be backed up. Nothing was changed.")
    // Unlike FAILED, the Pokémon was moved and then put back, landing at the end of its box rather
    // than in its old slot.
    BoxMoveResult.RETURNED ->
        tr("That didn't work. {0} is back at the end of its box.", mon.shownName)
    BoxMoveResult.FAILED -> tr("That didn't work. Nothing was changed.")
}

/** The destination picker for MOVE: every box except the current one, full boxes
 *  marked FULL; the first box with room is picked at the start. */
@Composable
fun BoxMovePicker(
    boxes: BoxesView,
    currentBox: Int,
    mon: MonView?,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every box index except the current one, so a Pokémon is never offered a move into the box it
    // is already in.
    val destinations = boxes.boxes.indices.filter { it != currentBox }
    // Each box's mons list has one entry per slot, so its size is the capacity and count is how
    // many are filled.
    OptionSelector(
        title = tr("Move {0} to which BOX?", mon?.shownName ?: ""),
        choices = destinations,
        initial = destinations.firstOrNull { boxes.boxes[it].count < boxes.boxes[it].mons.size }
            ?: destinations.firstOrNull() ?: 0,
        label = { i -> boxes.boxes[i].let { "${it.name}   ${it.count}/${it.mons.size}" } },
        entryMetrics = rememberGbaTextMetrics(),
        onConfirm = onPick,
        onDismiss = onDismiss,
        disabled = { i ->
            if (boxes.boxes[i].count >= boxes.boxes[i].mons.size) tr("FULL") else null
        },
    )
}
