package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.time.TimeSource

private data class ItemGain(val item: ItemView, val count: Int)

/** How long after a battle ends before item gains are announced again. */
private const val AFTER_BATTLE_MS = 3000L

/** Item totals (id -> summed quantity); entries with non-positive ids are excluded. */
fun itemTotals(items: List<ItemView>): Map<Int, Int> {
    val out = mutableMapOf<Int, Int>()
    // Ids of zero or below are dropped, and repeated ids are summed into one total.
    items.filter { it.itemId > 0 }.groupBy { it.itemId }.forEach { (id, list) ->
        out[id] = list.sumOf { it.quantity }
    }
    return out
}

/** Ids whose total increased between two snapshots, mapped to the amount gained. */
fun itemGains(before: Map<Int, Int>, after: Map<Int, Int>): Map<Int, Int> =
    after.mapNotNull { (id, now) ->
        val was = before[id] ?: 0
        // Ids missing from after, and totals that fell or stayed the same, yield no entry.
        if (now > was) id to (now - was) else null
    }.toMap()

private const val BAG_STACK_MAX = 999
private const val MAX_SETTLE_IDS = 6
/** Largest frame advance between two snapshots that still counts as normal play. */
private const val PLAY_JUMP_FRAMES = 3600L

/**
 * Gains worth announcing: nothing if either snapshot is empty, any total exceeds a bag stack,
 * or too many ids changed at once.
 */
fun itemGainNotices(
    before: Map<Int, Int>,
    after: Map<Int, Int>,
): Map<Int, Int> {
    if (before.isEmpty() || after.isEmpty()) return emptyMap()
    // A single total above 999 suppresses every gain in this snapshot.
    if (after.values.any { it > BAG_STACK_MAX }) return emptyMap()
    // Decreases and removed ids count toward the limit too, so seven ids changing at once
    // announces nothing, even if only one rose.
    if ((before.keys + after.keys).count { (before[it] ?: 0) != (after[it] ?: 0) } > MAX_SETTLE_IDS) return emptyMap()
    return itemGains(before, after)
}

/**
 * Slide-on item popup cards. Gains are enqueued and shown one at a time; decreases are
 * ignored. Nothing is announced until the baseline has been seeded after a connection or
 * data change.
 */
@Composable
fun ItemToastHost(
    items: List<ItemView>,
    connected: Boolean,
    hasData: Boolean,
    version: Int,
    /** Current frame counter; gains are only announced when it advanced normally since the last snapshot. */
    latestFrame: Long,
    modifier: Modifier = Modifier,
    /** Playing a battle right now — nothing is announced. */
    inBattle: Boolean = false,
) {
    val styleMetrics = rememberGbaTextMetrics(1f)
    val styleSmall = rememberGbaTextMetrics(0.8f)
    val queue = remember { Channel<ItemGain>(Channel.UNLIMITED) }
    var current by remember { mutableStateOf<ItemGain?>(null) }
    var shown by remember { mutableStateOf(false) }
    var previous by remember { mutableStateOf<Map<Int, Int>?>(null) }
    var ready by remember { mutableStateOf(false) }
    var lastFrame by remember { mutableStateOf(-1L) }
    val frameNow by rememberUpdatedState(latestFrame)
    val itemsNow by rememberUpdatedState(items)
    val inBattleNow by rememberUpdatedState(inBattle)
    // When the battle ended; gains within AFTER_BATTLE_MS after it are absorbed into `previous`
    // without being announced.
    var afterBattleSince by remember { mutableStateOf<TimeSource.Monotonic.ValueTimeMark?>(null) }

    LaunchedEffect(inBattle) {
        // This effect also runs on first composition with inBattle false, so the first 3000 ms
        // after the host appears fall inside the after-battle window.
        if (inBattle) afterBattleSince = null
        else afterBattleSince = TimeSource.Monotonic.markNow()
    }

    // Reset and re-seed the baseline after each connection/data change.
    LaunchedEffect(connected, hasData, version) {
        ready = false
        previous = null
        current = null
        shown = false
        // Drains gains queued in the previous session so they are not shown after the reset.
        while (queue.tryReceive().isSuccess) Unit
        if (!connected || !hasData) return@LaunchedEffect
        delay(900)
        // An empty total leaves the baseline null, so the first non-empty snapshot becomes the
        // baseline without being announced.
        previous = itemTotals(itemsNow).takeIf { it.isNotEmpty() }
        lastFrame = frameNow
        ready = true
    }

    LaunchedEffect(items, connected, hasData) {
        if (!connected || !hasData || !ready) return@LaunchedEffect
        // A new items list restarts this effect and cancels the pending run, so only a list left
        // unchanged for 160 ms is compared.
        delay(160)
        val after = itemTotals(items)
        if (after.isEmpty()) return@LaunchedEffect
        val before = previous
        val beforeFrame = lastFrame
        // The baseline and frame are updated before every later guard, so refreshes during a
        // battle or a frame jump are absorbed and never announced afterwards.
        previous = after
        lastFrame = frameNow
        if (before == null) return@LaunchedEffect
        // A snapshot announces nothing unless the frame counter moved forward by under 3600
        // frames; 3599 passes, while 3600 or any backward step is dropped. An unchanged counter
        // still passes.
        if (!playedOn(beforeFrame, frameNow)) return@LaunchedEffect
        // Battle + just-after-battle window: don't announce; the refresh is absorbed into `previous` above.
        val sinceEnd = afterBattleSince?.elapsedNow()?.inWholeMilliseconds
        if (inBattleNow || (sinceEnd != null && sinceEnd < AFTER_BATTLE_MS))
            return@LaunchedEffect
        for ((id, qty) in itemGainNotices(before, after)) {
            // The card uses the first entry with this id; if none is present now, the gain is
            // dropped.
            val item = itemsNow.firstOrNull { it.itemId == id } ?: continue
            queue.trySend(ItemGain(item, qty))
        }
    }

    // This is the only consumer, so cards never overlap; each takes 2.8 s, and the 600 ms pause
    // matches the exit animation.
    LaunchedEffect(Unit) {
        for (gain in queue) {
            current = gain
            shown = true
            delay(2200)
            shown = false
            delay(600)
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AnimatedVisibility(
            visible = shown && current != null,
            enter = fadeIn(tween(200)) + slideInVertically(tween(220)) { it / 3 },
            exit = fadeOut(tween(600)) + slideOutVertically(tween(600)) { it / 3 },
        ) {
            // current is kept after shown turns false, so the exit animation still has content to
            // draw.
            current?.let { ItemGainCard(it, styleMetrics, styleSmall) }
        }
    }
}

/** Card showing "OBTAINED" above the item name, with the item icon and the gained count. */
@Composable
private fun ItemGainCard(
    gain: ItemGain,
    styleMetrics: GbaTextMetrics,
    styleSmall: GbaTextMetrics,
) {
    val u = styleMetrics.u
    Row(
        modifier = Modifier
            .widthIn(max = 210.dp)
            .drawBehind {
                drawLayeredBox(
                    OptionColors.titleLayers.inPx(u.toPx()),
                    OptionColors.titleFill,
                    2 * u.toPx(),
                )
            }
            .padding(start = u * 6, top = u * 4, end = u * 6, bottom = u * 5),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemIcon(
            asset = gain.item.iconAsset,
            size = styleMetrics.lineHeight * 1.35f,
        )
        Spacer(Modifier.width(u * 5))
        Column(modifier = Modifier.weight(1f, fill = false)) {
            GbaText(
                tr("OBTAINED"),
                color = OptionColors.muted,
                shadow = OptionColors.mutedShadow,
                metrics = styleSmall,
            )
            GbaText(
                gain.item.name,
                color = OptionColors.label,
                shadow = OptionColors.labelShadow,
                metrics = styleMetrics,
                maxLines = 1,
            )
        }
        // The count is shown only for gains above one.
        if (gain.count > 1) {
            Spacer(Modifier.width(u * 6))
            GbaText(
                "×${gain.count}",
                color = OptionColors.value,
                shadow = OptionColors.valueShadow,
                metrics = styleSmall,
            )
        }
    }
}

/** True when the frame counter moved forward by less than [PLAY_JUMP_FRAMES]. */
fun playedOn(before: Long, after: Long): Boolean =
    after >= before && after - before < PLAY_JUMP_FRAMES
