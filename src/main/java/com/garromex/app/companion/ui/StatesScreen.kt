/*
 * Shows the save-state slots of a StateSlots object as a grid of cards with save, load, delete and
 * undo actions, or a "no game" panel when there are none. StatesScreen reads the slot list once
 * and rereads it on a background thread whenever tick changes, and again in a short burst of
 * reloads after a save, delete or undo-save request. A delete runs in two stages: a long press on
 * a thumbnail picks the slot, a first tap on its button arms it, and a second tap sends the
 * request. A tap anywhere else cancels it. SlotCard draws one slot and loads its thumbnail off the
 * main thread through the StateThumbs cache.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okio.Path.Companion.toPath

/**
 * Lowest column count for the grid; when the width fits fewer columns, the grid still uses this
 * many and switches its buttons to the smaller text metrics.
 */
private const val MIN_SLOT_COLUMNS = 3
/**
 * Width a card wants before another column is added; used with the gap to work out how many
 * columns fit.
 */
private val SLOT_MIN_WIDTH = 210.dp

/**
 * tick is an outside counter; any value other than the one seen when this slots object arrived
 * triggers a reload of the list.
 */
@Composable
fun StatesScreen(slots: StateSlots?, tick: Long) {
    val body = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(1f)
    // A null slots object means no game is running, so the screen draws the message and returns
    // before creating any remembered state.
    if (slots == null) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tr("SAVE STATES"), body)
            Spacer(Modifier.height(body.u * 4))
            OptionListWindow(body, Modifier.fillMaxWidth()) {
                GbaText(tr("NO GAME RUNNING"), OptionColors.label, OptionColors.labelShadow, body,
                    Modifier.padding(body.u * 4))
            }
        }
        return
    }
    // The first read happens during composition so the grid has data at once; keying on slots
    // resets the list when a different object is passed.
    var slotsList by remember(slots) { mutableStateOf(slots.list()) }
    val firstTick = remember(slots) { tick }
    LaunchedEffect(slots, tick) {
        if (tick != firstTick) slotsList = withContext(Dispatchers.IO) { slots.list() }
    }

    // After a request, refresh the list a few times while the change lands.
    var undoBurstKey by remember(slots) { mutableStateOf(0) }
    // Keyed on the counter, so each new request cancels a running burst and starts it again; 0 is
    // the starting value, so nothing runs on first composition.
    LaunchedEffect(slots, undoBurstKey) {
        if (undoBurstKey == 0) return@LaunchedEffect
        // The delays add up, so the reloads land about 250, 750, 1500 and 2500 ms after the
        // request, plus the time each read takes.
        for (delayMs in longArrayOf(250, 500, 750, 1000)) {
            delay(delayMs)
            slotsList = withContext(Dispatchers.IO) { slots.list() }
        }
    }

    // Per-slot two-stage delete: the slot being deleted and whether its confirm step is armed.
    var confirmingDelete by remember(slots) { mutableStateOf<Int?>(null) }
    // Reset to false whenever a slot is picked, so the first tap on the delete button only arms it
    // and the second tap deletes.
    var confirmDeleteArmed by remember(slots) { mutableStateOf(false) }

    Box(
        Modifier.fillMaxSize()
            .pointerInput(confirmingDelete) {
                // Tapping anywhere cancels a pending delete.
                if (confirmingDelete != null) {
                    detectTapGestures(onTap = {
                        confirmingDelete = null
                        confirmDeleteArmed = false
                    })
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tr("SAVE STATES"), body, title2 = tr("SLOT {0}", slots.currentIndex))
            Spacer(Modifier.height(body.u * 4))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(body.u * 4)) {
                // Undo save starts a refresh burst like a save; undo load below passes the method
                // straight through and starts none.
                OptionButton(
                    label = tr("UNDO SAVE"),
                    metrics = body,
                    onClick = {
                        slots.requestUndoSave()
                        undoBurstKey++
                    },
                    modifier = Modifier.weight(1f),
                    // Undo is unavailable while a delete is pending.
                    active = confirmingDelete == null,
                )
                OptionButton(
                    label = tr("UNDO LOAD"),
                    metrics = body,
                    onClick = slots::requestUndoLoad,
                    modifier = Modifier.weight(1f),
                    active = confirmingDelete == null,
                )
            }
            Spacer(Modifier.height(body.u * 4))
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val gap = body.u * 4
                val columns = maxOf(1, ((maxWidth + gap) / (SLOT_MIN_WIDTH + gap)).toInt())
                val effectiveColumns = maxOf(MIN_SLOT_COLUMNS, columns)
                // More columns than fit means the cards are narrower than SLOT_MIN_WIDTH, so the
                // buttons use the smaller metrics.
                val buttonMetrics = if (effectiveColumns > columns) small else body

                // Padding on one side of a card window: the summed widths of the list window
                // layers plus 2, in u; it is doubled for both sides.
                val halfWindowPad = body.u * (OptionColors.listLayers.sumOf { it.second } + 2)
                val windowPad = halfWindowPad * 2
                // Inner width of one card: its share of the row after the gaps, minus the window
                // padding on both sides.
                val cardWidth = (maxWidth - gap * (effectiveColumns - 1)) / effectiveColumns - windowPad
                // Height of everything in a card except the thumbnail: window padding, title line,
                // the three spacers (2u + 2u + 3u = 7u), date line, button row, the grid gap and
                // 2u of slack.
                val chrome = windowPad + body.lineHeight + body.u * 7 + small.lineHeight +
                    maxOf(body.rowHeight, body.lineHeight + body.u * 8) + gap + body.u * 2
                // Thumbnail is 2:3 of the card width, shrunk to fit the height left after the
                // card chrome, but never below 40% of the card width.
                val thumbHeight = minOf(cardWidth * 2f / 3f, maxHeight - chrome)
                    .coerceAtLeast(cardWidth * 0.4f)

                LazyVerticalGrid(
                    columns = GridCells.Fixed(effectiveColumns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = gap),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Keying items on the slot index keeps each card's remembered state tied to
                    // its slot when the list is reloaded.
                    items(slotsList, key = { it.index }) { slot ->
                        SlotCard(
                            slot = slot,
                            isActive = slot.index == slots.currentIndex,
                            cardMetrics = body,
                            labelMetrics = small,
                            buttonMetrics = buttonMetrics,
                            thumbHeight = thumbHeight,
                            deleteConfirming = confirmingDelete == slot.index,
                            deleteLocked = confirmingDelete != null,
                            deleteReady = confirmDeleteArmed,
                            onDelete = {
                                confirmingDelete = slot.index
                                confirmDeleteArmed = false
                            },
                            onConfirmDelete = {
                                if (confirmDeleteArmed) {
                                    // After the request is sent, a refresh burst starts and the
                                    // pending delete is cleared, which unlocks every card.
                                    slots.requestDelete(slot.index)
                                    undoBurstKey++
                                    confirmingDelete = null
                                    confirmDeleteArmed = false
                                } else {
                                    confirmDeleteArmed = true
                                }
                            },
                            onLoad = { slots.requestLoad(slot.index) },
                            onSave = {
                                slots.requestSave(slot.index)
                                undoBurstKey++
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one slot card: a title with a cursor icon on the active slot, a framed thumbnail well, the
 * save time, and save and load buttons. While this slot is the pending delete, its well shows the
 * delete button instead. While any delete is pending, the gestures and the buttons on every card
 * are disabled.
 */
@Composable
private fun SlotCard(
    slot: StateSlots.Slot,
    isActive: Boolean,
    cardMetrics: GbaTextMetrics,
    labelMetrics: GbaTextMetrics,
    buttonMetrics: GbaTextMetrics,
    thumbHeight: Dp,
    deleteConfirming: Boolean,
    deleteLocked: Boolean,
    deleteReady: Boolean,
    onDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onLoad: () -> Unit,
    onSave: () -> Unit,
) {
    val u = cardMetrics.u
    // Played by hand before the gesture actions below, which do not go through OptionButton.
    val clickSound = LocalClickSound.current
    OptionListWindow(
        cardMetrics,
        Modifier.fillMaxWidth(),
        if (isActive) OptionColors.rowSelected else OptionColors.listFill,
    ) {
        Column {
            Row(
                Modifier.height(cardMetrics.lineHeight).padding(horizontal = u * 2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(tr("SLOT {0}", slot.index), OptionColors.label, OptionColors.labelShadow, cardMetrics,
                    Modifier.weight(1f))
                if (isActive) {
                    PixelIcon(
                        PixelIcons.cursorLeft, OptionColors.value,
                        Modifier.width(cardMetrics.lineHeight * 0.3f).height(cardMetrics.lineHeight * 0.5f),
                    )
                }
            }
            Spacer(Modifier.height(u * 2))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(thumbHeight)
                    .clip(PixelRoundedShape(u * 3))
                    .background(OptionColors.well)
                    .drawWithContent {
                        // The frame is drawn after the content so it sits over the thumbnail
                        // edges; 3 * frame matches the u * 3 used for the clip shape.
                        drawContent()
                        val frame = u.toPx()
                        drawLayeredFrame(
                            listOf(
                                OptionColors.frameDark to frame,
                                OptionColors.frameLight to frame,
                            ),
                            3 * frame,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (deleteConfirming) {
                    OptionButton(
                        label = tr(if (deleteReady) "CONFIRM DELETE?" else "DELETE"),
                        metrics = buttonMetrics,
                        onClick = onConfirmDelete,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = u * 2),
                    )
                } else {
                    // While any delete is pending, the well carries no gesture handler.
                    val tap = if (deleteLocked) {
                        Modifier
                    } else {
                        // Double-tap loads, long-press starts a delete.
                        Modifier.pointerInput(slot.index, slot.present, onLoad, onDelete) {
                            detectTapGestures(
                                onDoubleTap = {
                                    if (slot.present) {
                                        clickSound()
                                        onLoad()
                                    }
                                },
                                onLongPress = {
                                    if (slot.present) {
                                        clickSound()
                                        onDelete()
                                    }
                                },
                            )
                        }
                    }
                    // matchParentSize makes the gesture area cover the whole thumbnail well.
                    Box(Modifier.matchParentSize().then(tap), contentAlignment = Alignment.Center) {
                        if (slot.present) {
                            val thumbPath = slot.thumbPath
                            // Keyed on the save and file times too, so a re-save of the same
                            // slot reloads its thumbnail.
                            val cacheKey = thumbPath?.let { "$it@${slot.savedAtMillis}@${slot.thumbModifiedMillis}" }
                            val cached = cacheKey?.let { StateThumbs.get(it) }
                            val image by produceKeyedState(cached, cacheKey) {
                                // Loads on the IO dispatcher and stores only a non-null result
                                // under the same key, so a failed load is tried again on a later
                                // key.
                                value = if (thumbPath != null && cacheKey != null) withContext(Dispatchers.IO) { loadStateThumb(thumbPath.toPath()) }?.also { StateThumbs.put(cacheKey, it) } else null
                            }
                            // Crop fills the well, and FilterQuality.None keeps the pixels sharp
                            // when scaled.
                            image?.let { bitmap -> Image(bitmap, tr("Slot {0}", slot.index), Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.None) }
                        } else {
                            GbaText(tr("EMPTY"), OptionColors.muted, Color(0xFF101418), labelMetrics)
                        }
                    }
                }
            }
            Spacer(Modifier.height(u * 2))
            val savedAtText = if (slot.present) {
                // Formatting is remembered per timestamp, so it reruns only when savedAtMillis
                // changes.
                remember(slot.savedAtMillis) { DeviceDates.get().shortDateTime(slot.savedAtMillis) }
            } else {
                "-"
            }
            GbaText(savedAtText, OptionColors.muted, OptionColors.mutedShadow, labelMetrics,
                Modifier.padding(horizontal = u * 2))
            Spacer(Modifier.height(u * 3))
            Row(horizontalArrangement = Arrangement.spacedBy(u * 3)) {
                // Save is allowed on empty slots, while load needs a present slot; both are off
                // while any delete is pending.
                OptionButton(tr("SAVE"), buttonMetrics, onSave, Modifier.weight(1f).focusStart(isActive),
                    active = !deleteLocked)
                OptionButton(tr("LOAD"), buttonMetrics, onLoad, Modifier.weight(1f),
                    active = slot.present && !deleteLocked)
            }
        }
    }
}
