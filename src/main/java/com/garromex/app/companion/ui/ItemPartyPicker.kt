/*
 * Shows the party screen for using or giving a bag item, and leads the player from a party row to
 * an optional move choice and, for move-replacing items, a forget confirmation before reporting
 * the choice through onPick. Two remembered states, moveTarget and confirmSlot, are reset whenever
 * the pick changes and decide which overlay appears; each step sets the next and is cleared on the
 * way back. Every row read goes through targetOf, so a row counts as a target only while the
 * pick's entry at that index still has the same personality as the shown mon. HeldItemTag labels
 * rows that hold an item, and MovePicker lists the four move slots.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PP_BOOST_ITEMS
import com.garromex.app.companion.data.SlotVerdict
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGen1
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The party screen for using or giving an item: the player picks a mon from
 * [pick]'s targets, optionally a move of that mon ([chooseMove]), and, when
 * the item teaches a move, confirms which move is forgotten.
 *
 * Rows whose target isn't [SlotVerdict.OK] are dimmed and ignore taps. A
 * picked target without moves, or with [chooseMove] false, is applied
 * directly with slot 0.
 */
@Composable
fun ItemPartyPicker(
    pick: ItemPick,
    party: List<MonView>,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    itemName: String,
    chooseMove: Boolean,
    ppBoost: Boolean =
        pick.item.itemId in PP_BOOST_ITEMS && !isGen2(activeGame) && !activeGame.isGen1(),
    onCancel: () -> Unit,
    onPick: (PartyTarget, slot: Int) -> Unit,
    // Optional preselection: the target (party index) whose move list opens
    // right away, and a move slot (0..3) whose forget confirmation follows.
    initialTarget: Int? = null,
    initialMove: Int? = null,
) {
    // Pocket 2 items and move-teaching items replace the chosen move.
    val forgetting = pick.item.pocket == 2 || pick.move != 0

    // Second step: the target whose move list is open.
    var moveTarget by remember(pick) { mutableStateOf(initialTarget?.let { pick.targets.getOrNull(it) }) }
    // Third step: the target and move slot awaiting the forget confirmation.
    var confirmSlot by remember(pick) { mutableStateOf(initialMove?.let { moveTarget?.to(it) }) }
    // Back = cancel (close the whole form).
    CompanionBackHandler(onBack = onCancel)

    // The grid gets weight(1f), so it fills the height left over once the title window below it is
    // measured.
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Selection, apply and verdict all read the pick's target for the
        // row, so writes keep PartyTarget.slot. Off-pick rows: dim + inert.
        PartyGrid(
            party,
            highlightSlot = -1,
            onPick = { mon ->
                targetOf(pick, party.indexOf(mon), mon)
                    ?.takeIf { it.verdict == SlotVerdict.OK }
                    ?.let { target ->
                        if (chooseMove && target.moves.isNotEmpty()) moveTarget = target
                        else onPick(target, 0)
                    }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            dimmed = { mon -> targetOf(pick, party.indexOf(mon), mon)?.verdict != SlotVerdict.OK },
            rowTrailing = { mon ->
                // Held item tag, only when the slot holds something.
                targetOf(pick, party.indexOf(mon), mon)
                    ?.heldItem?.takeIf { it != 0 }?.let { HeldItemTag(it, Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 8.dp)) }
            },
        )
        // The title text depends on pick.give, and its CANCEL button calls onCancel, the same as
        // the back handler, closing the whole form rather than one step.
        OptionTitleWindow(
            if (pick.give) tr("Give {0} to which POKéMON?", itemName)
            else tr("Use {0} on which POKéMON?", itemName),
            m,
            content = { ItemIcon(spriteAsset("items", pick.item.itemId), m.lineHeight) },
            trailing = { OptionButton(tr("CANCEL"), m, onCancel, Modifier.padding(start = 8 * m.u)) },
        )
    }
    // Move list for the chosen target.
    moveTarget?.let { target ->
        MovePicker(
            target,
            party.getOrNull(target.slot),
            m,
            if (forgetting) "Forget which move?"
            // Items 62 (Gen II) and 79 (Gen I) also get the PP-boost title.
            else if (ppBoost ||
                (pick.item.itemId == 62 && isGen2(activeGame)) ||
                (pick.item.itemId == 79 && activeGame.isGen1())
            ) "Boost PP of which move?" else "Restore which move?",
            { moveTarget = null },
        ) { slot ->
            if (forgetting) confirmSlot = target.to(slot) else { moveTarget = null; onPick(target, slot) }
        }
    }
    // Confirmation before a move is forgotten for the new one.
    confirmSlot?.let { (target, slot) ->
        val forget = party.getOrNull(target.slot)?.moves?.getOrNull(slot)?.name ?: "-"
        // The learned name is the taught move when pick.move is nonzero; for a pocket 2 item with
        // move 0 the item's own name is shown instead.
        val replace = if (pick.move != 0) lookupMove(pick.move).name else itemName
        // Accepting clears both steps before onPick, so neither overlay stays open. Cancelling
        // clears only confirmSlot, and because moveTarget is still set the move list shows again.
        OptionConfirm(
            title = tr("FORGET {0}", forget),
            message = tr("{0} will forget {1} for good to learn {2}.", party.getOrNull(target.slot)?.name.orEmpty(), forget, replace),
            confirmLabel = tk("FORGET"),
            m = m,
            onConfirm = { confirmSlot = null; moveTarget = null; onPick(target, slot) },
            onDismiss = { confirmSlot = null },
        )
    }
}

/**
 * The pick's target for a view row, as long as it still belongs to that
 * mon. A mon with personality 0 can't be checked and is matched by index
 * alone.
 */
private fun targetOf(pick: ItemPick, viewRow: Int, view: MonView): PartyTarget? =
    pick.targets.getOrNull(viewRow)?.takeIf {
        // A target with personality 1234 shown against a view with 5678 gives null, so that row is
        // dimmed and ignores taps. A view with personality 0 accepts whatever target sits at its
        // index. Rows beyond the end of pick.targets also give null.
        view.personality == 0L || it.personality == view.personality
    }

/**
 * Small tag with the held item's icon and name on a title-colored box.
 */
@Composable
fun HeldItemTag(itemId: Int, modifier: Modifier = Modifier) {
    // The tag's padding, border width and spacing all use this scaled u, so the whole box shrinks
    // along with the text.
    val m = rememberGbaTextMetrics(0.75f) // smaller text scale for the tag
    val u = m.u
    // drawBehind paints over the full row, padding included. The layer widths and the 2u corner
    // value are turned into pixels from u.
    Row(
        modifier.drawBehind { drawLayeredBox(inPx(OptionColors.titleLayers, u.toPx()), OptionColors.titleFill, 2 * u.toPx()) }
            .padding(horizontal = 5 * u, vertical = 2 * u),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mon's own item name table, if any; without it the tag shows
        // the bag icon and the bag name.
        val ownNames = ownItemNames()
        // The icon appears only in the fallback case. When the mon has its own name table, the tag
        // shows text alone.
        if (ownNames == null) {
            ItemIcon(spriteAsset("items", itemId), size = m.lineHeight)
            // This spacer gives a 3u gap, and only when the icon is present.
            Spacer(Modifier.padding(start = 3 * u))
        }
        // If the own table is missing, or returns null for this id, the name falls back to
        // bagItemName.
        GbaText(ownNames?.invoke(itemId) ?: bagItemName(itemId), OptionColors.label, OptionColors.labelShadow, m)
    }
}

/**
 * Overlay listing the mon's four moves with their PP, plus CANCEL.
 * Moves flagged in [PartyTarget.moves] are shown selected.
 */
@Composable
private fun MovePicker(
    target: PartyTarget,
    view: MonView?,
    m: GbaTextMetrics,
    title: String,
    onCancel: () -> Unit,
    onMove: (Int) -> Unit,
) = OptionOverlay(onCancel, Modifier.widthIn(max = 520.dp)) {
    // The column holds the title window, the list window and a small gap between them.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The subtitle is the mon's name, and it is left out when no view row exists for the
        // target's slot.
        OptionTitleWindow(tr(title), m, title2 = view?.name, onBack = onCancel)
        Spacer(Modifier.height(4 * m.u))
        // The list spans the overlay's width, which is capped at 520.dp.
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // There are always four rows, whatever the size of view.moves. An empty slot shows
                // "-" with no PP but still passes its index to onMove.
                for (i in 0 until 4) {
                    val mv = view?.moves?.getOrNull(i)
                    // A row is shown selected only when a move exists at that slot and the flag at
                    // the same index in target.moves is true; a flag without a move stays
                    // unselected.
                    OptionLine(
                        mv?.name ?: "-",
                        mv?.let { tr("PP {0}", it.pp) },
                        mv != null && target.moves.getOrNull(i) == true,
                        m,
                        rowHeight = m.rowHeight * 1.2f,
                        onClick = { onMove(i) },
                    )
                }
                // The CANCEL row calls the same onCancel as the title window. In ItemPartyPicker
                // that clears only moveTarget, returning to the party grid.
                OptionLine(tr("CANCEL"), null, false, m, rowHeight = m.rowHeight * 1.2f, onClick = onCancel)
            }
        }
    }
}
