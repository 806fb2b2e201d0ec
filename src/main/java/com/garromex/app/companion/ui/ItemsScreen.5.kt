package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PcItemResult

/** Blanked copies of button art, keyed by their source bitmap. */
private val hgssBlankButtons = LockedMap<ImageBitmap, ImageBitmap>()

/** Accessors for the screen's hoisted state cells. */
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readIndex(state: MutableState<Int?>) = state.value

private fun readSort(state: MutableState<ItemSort>) = state.value

internal fun readSelectedItem(state: MutableState<ItemView?>) = state.value

internal fun readSelectedKey(state: MutableState<String>) = state.value

private fun readMessage(state: MutableState<Pair<String, String>>) = state.value

private fun say(
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
    text: String,
) { setMessage(message, readSelectedKey(selectedKey) to text) }

private fun readNotice(state: MutableState<ItemNotice?>) = state.value

private fun report(
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
    notice: MutableState<ItemNotice?>,
    out: ItemUseOutcome, itemId: Int, text: String,
) {
    // IN_GAME outcomes post no message, only the notice.
    if (out.result != ItemUseResult.IN_GAME) say(selectedKey, message, text)
    // USED, GIVEN and IN_GAME count as applied and get a notice over the tile. Any other result
    // only posts the message.
    val landed = out.result == ItemUseResult.USED || out.result == ItemUseResult.GIVEN ||
        out.result == ItemUseResult.IN_GAME
    if (landed) setNotice(notice, ItemNotice(itemId, text))
}

private fun readPick(state: MutableState<ItemPick?>) = state.value

private fun startPick(
    itemUse: ItemUse?, selectedPick: MutableState<ItemPick?>, selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>, s: ItemView, give: Boolean,
) {
    // With no ItemUse the request is dropped. Only USED opens the target pick, and any other
    // result is reported from its result alone.
    itemUse?.targets(s.itemId, give) { outcome ->
        if (outcome.result == ItemUseResult.USED) {
            setPick(selectedPick, ItemPick(s, give, outcome.targets, outcome.move))
        } else {
            say(selectedKey, message, itemUseMessage(ItemUseOutcome(outcome.result)))
        }
    }
}

private fun readDp(widthState: MutableState<Dp>) = widthState.value.value

private fun writeDp(widthState: MutableState<Dp>, dp: Float) {
    widthState.value = Dp(dp)
}

private fun readPcAsk(state: MutableState<PcItemAsk?>) = state.value

private fun runPcMove(
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
    notice: MutableState<ItemNotice?>,
    move: PcItemAsk, quantity: Int,
) {
    val use = itemUse ?: return
    val withdraw = move.withdraw
    val item = move.item
    val itemName = bagItemName(item.itemId)
    // The count of earlier matching entries is passed on with the move.
    val withdrawn = move.stack
    val onPcItem: (PcItemResult) -> Unit = lambda@{ result ->
        val text = pcItemMessage(result, withdraw, itemName, quantity)
        // A moved entry clears the selection, so no message is posted for it. Failures post the
        // message. The notice is set in both cases.
        if (result == PcItemResult.MOVED) setSelectedItem(selectedItem, null) else say(selectedKey, message, text)
        // The outcome also shows as a notice over the item's tile.
        setNotice(notice, ItemNotice(move.item.itemId, text, result == PcItemResult.MOVED))
    }
    if (withdraw) use.withdrawPcItem(item.itemId, quantity, withdrawn, onPcItem)
    else use.depositPcItem(item.itemId, quantity, item.pocket, withdrawn, onPcItem)
}

/** Moves the selected bag entry to or from the PC: a stack outside pocket 4 asks for a
 *  quantity first, anything else moves one item outright. */
private fun startPcMove(
    filteredKeys: List<String>,
    filteredIndices: List<ItemView>,
    selectedKey: MutableState<String>,
    itemSlots: List<ItemView>,
    bag: List<ItemView>,
    pcAsk: MutableState<PcItemAsk?>,
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    message: MutableState<Pair<String, String>>,
    notice: MutableState<ItemNotice?>,
    withdraw: Boolean,
) {
    // Nothing happens when the selected key is not among the filtered keys.
    val i = filteredKeys.indexOf(selectedKey.value).takeIf { it >= 0 } ?: return
    val item = itemSlots[i] ?: return
    // Identity comparison picks the exact entry even when equal-valued duplicates exist.
    val bagIndex = filteredIndices.indexOfFirst { it === item }.takeIf { it >= 0 } ?: return
    // This counts earlier bag entries with the same item id. A deposit also requires the same
    // pocket, while a withdraw counts any pocket. For example, with the same id at pockets 1, 2, 1
    // before the selection in pocket 1, a deposit counts 2 and a withdraw counts 3.
    val movedSoFar = (0 until bagIndex).count {
        bag[it].itemId == item.itemId && (withdraw || bag[it].pocket == item.pocket)
    }
    val ask = PcItemAsk(item, withdraw, movedSoFar)
    // A single item, or any entry in pocket 4, skips the quantity dialog and moves exactly one.
    if (item.quantity > 1 && item.pocket != 4) {
        setPcAsk(pcAsk, ask)
    } else runPcMove(itemUse, selectedItem, selectedKey, message, notice, ask, 1)
}

private fun onPartyTarget(
    itemUse: ItemUse?, party: List<MonView>, pending: ItemPick,
    selectedPick: MutableState<ItemPick?>, selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>, notice: MutableState<ItemNotice?>,
    slot: PartyTarget, quantity: Int,
) {
    // A slot beyond the party gives an empty name.
    val name = party.getOrNull(slot.slot)?.name ?: ""
    // The pick is closed before reporting, whatever the outcome.
    val onItemUsed: (ItemUseOutcome) -> Unit = { outcome ->
        setPick(selectedPick, null)
        report(selectedKey, message, notice, outcome, pending.item.itemId, itemUseMessage(outcome, name, bagItemName(pending.item.itemId), slot.heldItem))
    }
    when {
        // Without an ItemUse the pick is simply closed.
        itemUse == null -> setPick(selectedPick, null)
        pending.give -> itemUse.give(pending.item.itemId, slot, onItemUsed)
        else -> itemUse.useOn(pending.item.itemId, slot, quantity, onItemUsed)
    }
}

/** Opens the PC; only a failure is surfaced, as a notice. */
private fun onOpenPcFromUse(itemUse: ItemUse, notice: MutableState<ItemNotice?>) {
    itemUse.openPc { out ->
        if (out.result != ItemUseResult.USED) setNotice(notice, ItemNotice(0, itemUseMessage(out), false))
    }
}

/** Selects a bag entry; reaching the already open entry again moves focus away in keyboard
 *  mode or closes it otherwise. */
private fun onItemFocus(
    inputModeManager: InputModeManager,
    listState: BoxScope,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String>,
    deselectIcon: FocusRequester,
    it: ItemView, key: String,
) {
    // Choosing the entry that is already open toggles it instead of reselecting it.
    if (readSelectedItem(selectedItem) != null && key == readSelectedKey(selectedKey)) {
        if (inputModeManager.inputMode == InputMode.Keyboard) {
            // A failure to move focus is swallowed and the selection is left as it is.
            runCatching { deselectIcon.requestFocus() }
        } else {
            when {
                else -> setSelectedItem(selectedItem, null)
            }
        }
        return
    }
    setSelectedItem(selectedItem, it)
    setSelectedKey(selectedKey, key)
}

/** The bag list rows, each keyed by its entry's selection key. */
private fun LazyListScope.itemsList(
    items: List<ItemView>,
    keys: List<String>,
    showHeaders: Boolean,
    matching: Set<String>,
    itemUse: ItemUse,
    bagPalette: BagPalette,
    text: GbaTextMetrics,
    inputModeManager: InputModeManager,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String>,
    deselectIcon: FocusRequester,
) {
    // Keys must be unique and line up index by index with items. Compose lazy lists reject
    // duplicate keys.
    itemsIndexed(
        items,
        key = { i, _ -> keys[i] },
    ) { position, item ->
        ItemRow(
            item = item,
            key = keys[position],
            showHeader = showHeaders,
            matching = matching,
            itemUse = itemUse,
            bagPalette = bagPalette,
            text = text,
            inputModeManager = inputModeManager,
            selectedItem = selectedItem,
            selectedKey = selectedKey,
            deselectIcon = deselectIcon,
        )
    }
}

/** One pocket tab of the folder strip, followed by its gap; a tap selects the pocket and
 *  clears the selected item. */
@Composable
private fun pocketFolderTab(
    labels: List<String>,
    bagPalette: BagPalette,
    text: GbaTextMetrics,
    pocket: Int?,
    pockets: List<Int>,
    tabWidth: Dp,
    tabHeight: Dp,
    gap: Dp,
    selectedIndex: MutableState<Int?>,
    selectedItem: MutableState<ItemView?>,
    index: Int,
) {
    // Keying on pockets and index rebuilds the handler when the pocket list changes, so it never
    // reads a stale index.
    val onClick = remember(pockets, index) {
        {
            setSelectedIndex(selectedIndex, pockets[index])
            setSelectedItem(selectedItem, null)
        }
    }
    FolderTab(labels[index], bagPalette, text, pocket == pockets[index], index == 0, tabWidth, tabHeight, onClick)
    // The space below a tab is twice the gap.
    Spacer(Modifier.height(2 * gap))
}

/** Opens the PC from the folder strip; only a failure is surfaced, as a notice. */
private fun onOpenPcFromFolder(itemUse: ItemUse, notice: MutableState<ItemNotice?>) {
    itemUse.openPc { out ->
        if (out.result != ItemUseResult.USED) {
            setNotice(notice, ItemNotice(0, itemUseMessage(out), false))
        }
    }
}

/** The quantity chosen in the PC move dialog. */
private fun readPocketIndex(state: MutableState<Int>) = state.value

private fun writePocketIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun onConfirmPcAsk(
    move: PcItemAsk,
    pcAsk: MutableState<PcItemAsk?>,
    pcPocket: MutableState<Int>,
    itemUse: ItemUse?,
    selectedItem: MutableState<ItemView?>,
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
    notice: MutableState<ItemNotice?>,
) {
    // The dialog closes before the move runs, so it is not left open while the callback is
    // pending.
    setPcAsk(pcAsk, null)
    runPcMove(itemUse, selectedItem, selectedKey, message, notice, move, readPocketIndex(pcPocket))
}

private fun onUseItem(
    it: ItemView,
    itemUse: ItemUse,
    pickUse: ItemUse?,
    selectedPick: MutableState<ItemPick?>,
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
    notice: MutableState<ItemNotice?>,
) {
    // Items that need a party member start a pick through pickUse. Everything else is used
    // directly.
    if (itemUse.picksMon(it.itemId)) {
        startPick(
            itemUse = pickUse,
            selectedPick = selectedPick,
            selectedKey = selectedKey,
            message = message,
            s = it,
            give = false,
        )
    } else {
        itemUse.use(it.itemId) { out ->
            report(
                selectedKey = selectedKey,
                message = message,
                notice = notice,
                out = out,
                itemId = it.itemId,
                text = itemUseMessage(out),
            )
        }
    }
}

private fun onGiveItem(
    it: ItemView,
    itemUse: ItemUse?,
    selectedPick: MutableState<ItemPick?>,
    selectedKey: MutableState<String>,
    message: MutableState<Pair<String, String>>,
) = startPick(
    itemUse = itemUse,
    selectedPick = selectedPick,
    selectedKey = selectedKey,
    message = message,
    s = it,
    give = true,
)

/**
 * Pocket kinds 0 to 7 each map to one fixed item id. Any other kind, or null, maps to null.
 */
private fun hgssPocketItem(pocketKind: Int?): Int? = when (pocketKind) {
    0 -> 92
    1 -> 4
    2 -> 328
    3 -> 155
    4 -> 450
    5 -> 17
    6 -> 137
    7 -> 57
    else -> null
}

/** HeartGold pocket art, reloaded whenever the art generation changes. */
@Composable
private fun hgssPocketArt(pocketKind: Int, hgss: Boolean): ImageBitmap {
    val epoch = rememberArtGeneration()
    // The art generation is part of the key, so a new generation reloads the bitmap.
    return remember(pocketKind, hgss, epoch) {
        GameArt.get("${NdsArt.heartGoldPocket(pocketKind, hgss)}.png")
    }
}

/** The button art with its inner area blanked; each source is walked once and memoised. */
private fun hgssBlankButton(src: ImageBitmap): ImageBitmap {
    hgssBlankButtons[src]?.let { return it }
    val w = src.width
    val px = IntArray(w * src.height)
    src.readPixels(px, 0, 0, w, src.height)
    // Fill every row inside a 3-pixel border with that row's own colour at x = 3.
    for (y in 3 until src.height - 3) {
        // The fill colour is read before the row is written. Column 3 is the first pixel written
        // and receives its own value.
        val fill = px[y * w + 3]
        for (x in 3 until w - 3) px[y * w + x] = fill
    }
    return px.imageBitmapOf(w, src.height).also {
        // If another caller stored a blanked copy first, putIfAbsent hands that copy back and it
        // is returned instead, so every caller of one source shares a single bitmap.
        hgssBlankButtons.putIfAbsent(src, it)?.let { raced -> return raced }
    }
}
