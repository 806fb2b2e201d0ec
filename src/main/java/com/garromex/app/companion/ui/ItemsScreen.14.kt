package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.PcItemResult
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.tr

/**
 * The requester is attached only when it is enabled and not null.
 */
private fun ItemDescriptionBarAction(modifier: Modifier, requester: FocusRequester?, enabled: Boolean): Modifier =
    if (enabled && requester != null) modifier.focusRequester(requester) else modifier

fun takenMessage(item: Int, mon: String): String = when {
    item in MAIL_ITEMS -> tr("{1}'s {0} went to the PC's mailbox.", bagItemName(item), mon)
    else -> tr("Received {0} from {1}.", bagItemName(item), mon)
}

fun itemUseMessage(o: ItemUseOutcome, mon: String = "", item: String = "", held: Int = 0): String =
    when (o.result) {
        ItemUseResult.USED ->
            if (o.steps > 0) tr("Used! It lasts {0} steps.", o.steps)
            else if (mon.isEmpty()) tr("Used!") else tr("Used on {0}.", mon)
        ItemUseResult.STILL_ACTIVE -> tr("The last one is still working.")
        ItemUseResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
        ItemUseResult.IN_BATTLE -> tr("You can't do that during a battle.")
        ItemUseResult.NONE_LEFT -> tr("None left in the bag.")
        ItemUseResult.FAILED -> tr("It can't be used here.")
        ItemUseResult.NO_EFFECT -> tr("It won't have any effect.")
        ItemUseResult.GIVEN ->
            if (o.swapped == 0) tr("{0} is holding {1} now.", mon, item)
            else tr("{0} is holding {1} now. {2} went back to the bag.", mon, item, bagItemName(o.swapped))
        ItemUseResult.BAG_FULL -> tr("The bag is full: {0} can't go back in it.", bagItemName(held))
        ItemUseResult.PARTY_CHANGED -> tr("The party has changed. Try again.")
        // For TAKEN, swapped holds the id of the item taken from the POKéMON.
        ItemUseResult.TAKEN -> takenMessage(o.swapped, mon)
        ItemUseResult.MAILBOX_FULL -> tr("The PC's mailbox is full.")
        ItemUseResult.IN_GAME -> tr("Pick a POK\u00e9MON on the game's screen.")
        ItemUseResult.TEACHING -> tr("{0} is learning it on the game's screen.", mon)
        ItemUseResult.USING_IN_GAME -> tr("{0} gets it on the game's screen.", mon)
    }

fun pcItemMessage(r: PcItemResult, withdraw: Boolean, item: String, quantity: Int): String =
    when (r) {
        PcItemResult.MOVED ->
            if (withdraw) tr("Withdrew {0} ×{1}.", item, quantity) else tr("Deposited {0} ×{1}.", item, quantity)
        // These reuse the bag wording so the PC and the bag say the same thing.
        PcItemResult.NOT_NOW -> itemUseMessage(ItemUseOutcome(ItemUseResult.NOT_NOW))
        PcItemResult.IN_BATTLE -> itemUseMessage(ItemUseOutcome(ItemUseResult.IN_BATTLE))
        PcItemResult.PACK_FULL -> tr("There's no room in the bag for it.")
        PcItemResult.PC_FULL -> tr("There's no room in the PC for it.")
        PcItemResult.CHANGED -> tr("The items have changed. Try again.")
        PcItemResult.FAILED -> tr("It can't be moved here.")
    }

/**
 * Shows [notice] in a pixel-style box; it auto-hides after [millis]
 * and disappears on a tap.
 */
@Composable
fun ItemNoticeHost(notice: ItemNotice?, m: GbaTextMetrics, modifier: Modifier, millis: Long = 2_600, onGone: () -> Unit) {
    // With no notice nothing is drawn, and the timer from any earlier notice is cancelled when it
    // leaves composition.
    if (notice == null) return
    // Keyed on the notice and duration, so a new notice restarts the timer, while recomposing with
    // the same notice leaves the running timer alone.
    LaunchedEffect(notice, millis) {
        kotlinx.coroutines.delay(millis)
        // Runs only if the delay finished; a tap calls onGone directly, without waiting for the
        // timer.
        onGone()
    }
    ItemNoticeWindow(notice, m, modifier, onGone)
}

@Composable
private fun ItemNoticeWindow(notice: ItemNotice, metrics: GbaTextMetrics, modifier: Modifier, onGone: () -> Unit) {
    val u = metrics.u
    Row(
        modifier
            .widthIn(max = Dp(560f))
            .drawBehind { drawLayeredBox(OptionColors.titleLayers.inPx(u.toPx()), OptionColors.titleFill, 3 * u.toPx()) }
            .focusProperties { canFocus = false }
            .soundClickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onGone)
            .padding(horizontal = u * 10, vertical = u * 6),
        horizontalArrangement = Arrangement.spacedBy(u * 6), verticalAlignment = Alignment.CenterVertically) {
        // The check icon's size comes from the font pixel, so it scales with the text.
        val box = with(LocalDensity.current) { metrics.fontPixel.toDp() }
        if (notice.ok) ShadowedPixelIcon(PixelIcons.check, OptionColors.success, OptionColors.titleShadow, metrics, size = box)
        if (notice.itemId != 0) ItemIcon(spriteAsset("items", notice.itemId), metrics.lineHeight)
        GbaText(notice.text, OptionColors.titleText, OptionColors.titleShadow, metrics, maxLines = 3)
    }
}
