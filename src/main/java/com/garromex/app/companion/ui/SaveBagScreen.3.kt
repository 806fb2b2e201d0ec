package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tk

// Shows the picker overlay (amount, item or move) for the value currently being edited in the PC boxes screen.
@Composable
fun PcEditOverlays(state: PcBoxesState, metrics: GbaTextMetrics) {
    val editing = state.editing ?: return
    val data = state.data
    val dismiss = { state.editing = null }
    when (editing) {
        PcBoxesState.Editing.Money -> AmountPicker(
            label = tk("MONEY"), value = state.bag.money, min = 0, max = state.bag.maxMoney,
            metrics = metrics, onDismiss = dismiss,
            onConfirm = { v -> state.edit { (it as TrainerBagEditor).money = v } },
        )
        // The picker works in Long, while coins are stored as Int and capped at 9999.
        PcBoxesState.Editing.Coins -> AmountPicker(
            label = tk("COINS"), value = state.data3.coins.toLong(), min = 0, max = 9999,
            metrics = metrics, onDismiss = dismiss,
            onConfirm = { v -> state.edit3 { it.coins = v.toInt() } },
        )
        is PcBoxesState.Editing.Stack -> {
            // The stack may be gone, for example after it was removed. In that case nothing is
            // drawn.
            val stack = state.bag.pocket(editing.pocket)?.stacks?.getOrNull(editing.index)
                ?: return
            AmountPicker(
                label = state.itemText(stack.item), value = stack.quantity, min = 1,
                max = state.bag.stackMax(editing.pocket, stack.item), metrics = metrics,
                onDismiss = dismiss,
                onExtra = { state.edit { it.removeItem(editing.pocket, editing.index) } },
                onConfirm = { v -> state.edit { it.setQuantity(editing.pocket, editing.index, v) } },
            )
        }
        is PcBoxesState.Editing.AddItem -> {
            // Items already in the pocket are left out, so adding never makes a second stack of
            // the same item.
            val held = state.bag.pocket(editing.pocket)?.stacks.orEmpty().map { it.item }.toSet()
            // Keyed on revision so the list is rebuilt after each edit changes the bag.
            val items = remember(state.revision, editing.pocket) {
                state.bag.addable(editing.pocket).filter { it !in held }
                    .sortedBy { state.itemText(it) }
            }
            OptionSelector(
                title = tk("ADD ITEM"), options = items, selected = -1,
                label = { state.itemText(it) }, metrics = metrics,
                onDismiss = dismiss,
                onSelect = { id ->
                    state.editing = PcBoxesState.Editing.NewStack(editing.pocket, id)
                },
            )
        }
        is PcBoxesState.Editing.NewStack -> AmountPicker(
            label = state.itemText(editing.item), value = 1L, min = 1,
            max = state.bag.stackMax(editing.pocket, editing.item), metrics = metrics,
            onDismiss = dismiss,
            onConfirm = { v -> state.edit { it.addItem(editing.pocket, editing.item, v) } },
        )
        is PcBoxesState.Editing.HeldItem -> {
            val mon = data.mon(editing.at)?.first ?: return
            // The current item is listed first and 0 (none) second. distinct() drops the repeat
            // when the mon holds nothing or holdable() contains the current item.
            val items = remember(state.revision, mon.heldItem) {
                (listOf(mon.heldItem, 0) + state.editor.holdable()).distinct()
            }
            OptionSelector(
                title = tk("ITEM"), options = items, selected = mon.heldItem, label = { id ->
                    if (id == 0) tk("NONE") else itemLabel(mon.game, id)
                }, metrics = metrics, onDismiss = dismiss,
                onSelect = { id ->
                    state.edit { it.setHeldItem(editing.at, id) }
                },
            )
        }
        is PcBoxesState.Editing.Move -> {
            // Shows nothing if no mon is found at editing.at.
            val (mon, index) = data.mon(editing.at) ?: return
            // Empty slots (0) are dropped, so editing.slot indexes the packed list. A slot past
            // its end appends the new move, and removing a move shifts the later ones down.
            val equipped = mon.moves.filter { it != 0 }
            // Null when the slot is empty, so no current move is listed and nothing is
            // preselected.
            val current = equipped.getOrNull(editing.slot)
            val options = remember(state.revision, mon.species, index) {
                state.editor.learnable(editing.at)
            }
            // -2 stands for forgetting the move in this slot.
            OptionSelector(
                title = monLabel(mon), options = listOfNotNull(current) + (if (current != null && equipped.size > 1) listOf(-2) else emptyList()) + options.filter { it !in equipped }.sortedBy { moveLabel(it, mon.game) },
                selected = current ?: -1,
                label = { id -> if (id == -2) tk("FORGET") else moveLabel(id, mon.game) },
                metrics = metrics, onDismiss = dismiss,
                onSelect = { id ->
                    val updated = equipped.toMutableList()
                    if (id == -2) updated.removeAt(editing.slot)
                    else if (editing.slot < updated.size) updated[editing.slot] = id
                    else updated.add(id)
                    state.edit { it.setMoves(editing.at, updated) }
                },
            )
        }
        else -> MoreEditOverlays(state, editing, metrics)
    }
}
