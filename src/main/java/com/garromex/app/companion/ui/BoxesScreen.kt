package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.BoxChangeResult
import com.garromex.app.companion.data.BoxMoveResult
import com.garromex.app.companion.data.BoxSortResult
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activeSpeciesNames
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

private const val BACKDROP_SCROLL_MS = 1066
private const val BACKDROP_TILE = 32
private val GB_ICON_CELL = 32.dp
private val ICON = 32.dp
private val ICON_CELL = 24.dp
private const val SWAP_BURST_ARM = 4283073460L
private const val SWAP_DONE = 1950L
private const val SWAP_END = 1750L
private const val SWAP_GROWN = 1380L
private const val SWAP_IN = 220L
private const val SWAP_LANDED = 1140L
private val SWAP_PICTURE_MIN = 48.dp
private const val SWAP_SHRUNK = 540L
private const val SWAP_WHITE = 380L

// Paints a picture solid white while keeping its shape.
private val SWAP_WHITE_FILTER = ColorFilter.tint(Color.White, BlendMode.SrcIn)

// The spark's filled diamond: every offset within Manhattan distance 3.
private val SPARK_FILL = (-3..3).flatMap { dx -> (-3..3).map { dy -> dx to dy } }
    .filter { (dx, dy) -> abs(dx) + abs(dy) <= 3 }

// The spark's outline: the offsets at Manhattan distance exactly 4.
private val SPARK_EDGE = (-4..4).flatMap { dx -> (-4..4).map { dy -> dx to dy } }
    .filter { (dx, dy) -> abs(dx) + abs(dy) == 4 }

// The arrow sprite, one string per pixel row.
private val ARROW = listOf("....LD", "...LFD", "..LFFD", ".LFFFD", "LFFFFD", ".DFFFD", "..DFFD",
    "...DFD", "....DD")

private val CURSOR_FILL = Color(0x66FFFFFF)
private val CURSOR_FRAME = Color(0xFFFFFFFF)

/** The PC box viewer: the viewed box with its side panel, and the box picker. */
@Composable
internal fun BoxesScreen(boxes: BoxesView, ui: BoxesUiState,
                tables: PokedexTables?, modifier: Modifier = Modifier,
                onSort: (() -> Unit)? = null,
                sorting: Boolean = false,
                /** Makes the viewed box the current one (the USE BOX button). */
                onUseBox: ((Int) -> Unit)? = null,
                back: CompanionBack? = null) {
    val vs = ui.boxOf(boxes)
    val box = boxes.boxes[vs]
    // Keyed on ui and boxes, so the arrows get the same lambda across recompositions until either
    // changes.
    val onSwitch: (Int) -> Unit = remember(ui, boxes) {
        { dir ->
            val n = boxes.boxes.size
            // Kotlin's % keeps the dividend's sign, so adding n before the second % wraps both
            // ways. With 12 boxes, box 0 and dir -1 gives (-1 + 12) % 12 = 11, and box 11 with dir
            // 1 gives 0.
            ui.box = ((ui.boxOf(boxes) + dir) % n + n) % n
            // A looked-at index belongs to the old box, so it is cleared and the selection falls
            // back to the new box's first filled slot.
            ui.looked = null
        }
    }
    val m = rememberGbaTextMetrics()
    val u = m.u

    // The grid's selected mon — the looked-at entry, else the box's
    // first filled slot.
    val sel = ui.looked?.takeIf { box.mons.getOrNull(it) != null }
        ?: box.mons.indexOfFirst { it != null }
    // In an empty box indexOfFirst yields -1, so sel is -1 and chosen is null, leaving the panel
    // without a name.
    val chosen = box.mons.getOrNull(sel)

    // Another box than the current one offers USE BOX, else SORT when sorting is available.
    val button = if (onUseBox != null && vs != boxes.currentBox) {
        // Keyed on vs so the click always sends the box on screen. The button stays disabled while
        // ui.changing is set.
        PanelButton("USE BOX", !ui.changing, remember(onUseBox, vs) { { onUseBox(vs) } })
    } else if (onSort != null) {
        // SORT is disabled while a sort is running, so it cannot be started twice.
        PanelButton("SORT", !sorting, onSort)
    } else {
        null
    }

    // The PC backdrop behind the page, then the mon panel beside (or over) the box window.
    PcBackdrop()
    // The opened mon's detail page ([BoxesUiState.open] counts the box's filled slots) in the page's place.
    ui.open?.let { boxSummaryList(box).getOrNull(it) }?.let {
        MonDetailScreen(it, null, back, remember(ui) { { ui.open = null } }, modifier)
        return
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        BoxesScreenLayout(1f, box, vs, boxes.boxes.size, ui, m, onSwitch, chosen, tables, button)
    }

    if (ui.picking) {
        OptionSelector(
            tr("BOXES"),
            boxes.boxes.indices.toList(),
            vs,
            remember(boxes) {
                { i: Int ->
                    val b = boxes.boxes[i]
                    "${b.name}   ${b.count}/${b.mons.size}"
                }
            },
            m,
            remember(ui) {
                { i: Int ->
                    ui.box = i
                    // Choosing a box also closes the picker and drops the old box's looked-at
                    // slot.
                    ui.looked = null
                    ui.picking = false
                }
            },
            remember(ui) { { ui.picking = false } },
        )
    }
    ui.swapAnim?.let { BoxSwapAnimation(it, tables, remember(ui) { { ui.swapAnim = null } }) }
}

/**
 * The BOXES page on the game screen's [use]: its SORT and USE BOX buttons where the game offers
 * them, each behind its confirm step, and their results in the page's notice.
 */
@Composable
internal fun BoxesPage(boxes: BoxesView, tables: PokedexTables?, use: ItemUse?, modifier: Modifier = Modifier, back: CompanionBack? = null) {
    val ui = remember { BoxesUiState() }
    BoxesScreen(boxes, ui, tables, modifier, back = back,
        onSort = if (use?.canSortBoxes() == true) remember(ui) { { ui.confirmSort = true } } else null,
        sorting = ui.sorting,
        onUseBox = if (use?.canChangeBox() == true) remember(ui) { { box: Int -> ui.confirmChange = box } } else null)
    if (use == null) return
    BoxSortConfirm(ui) {
        ui.confirmSort = false
        ui.sorting = true
        use.sortBoxes { r -> ui.sorting = false; ui.swapTitle = "SORT"; ui.swapMessage = boxSortMessage(r) }
    }
    BoxChangeConfirm(ui, boxes) { box ->
        ui.changing = true
        use.changeBox(box) { r ->
            ui.changing = false
            ui.swapTitle = "CHANGE BOX"
            ui.swapMessage = boxChangeMessage(r, boxes.boxes.getOrNull(box)?.name ?: "")
        }
    }
    BoxSwapNotice(ui)
}

// Boxes with 30 slots are laid out in six columns, all others in five.
private fun boxColumns(slots: Int): Int = if (slots == 30) 6 else 5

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
internal fun BoxSwapNotice(ui: BoxesUiState) {
    // Nothing is shown until a swap message is set. Clearing it from either button hides the
    // dialog on the next composition.
    val message = ui.swapMessage ?: return
    OptionConfirm(
        title = tk(ui.swapTitle),
        message = message,
        confirmLabel = tk("OK"),
        m = rememberGbaTextMetrics(),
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
internal fun BoxChangeConfirm(
    ui: BoxesUiState,
    boxes: BoxesView,
    onConfirm: (Int) -> Unit,
) {
    val box = ui.confirmChange ?: return
    OptionConfirm(
        title = tk("CHANGE BOX"),
        message = tr(
            "Make {0} the current box? The game saves, as in the PC. Your save is backed up first.",
            boxes.boxes.getOrNull(box)?.name ?: "",
        ),
        confirmLabel = tk("CHANGE BOX"),
        m = rememberGbaTextMetrics(),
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
internal fun BoxSortConfirm(ui: BoxesUiState, onConfirm: () -> Unit) {
    if (!ui.confirmSort) return
    OptionConfirm(
        title = tk("SORT"),
        message = tr(
            "Sort every box by Pokédex number? Pokémon of the same species go lowest level first. Save in the game afterwards to keep it.",
        ),
        confirmLabel = tk("SORT"),
        m = rememberGbaTextMetrics(),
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
        options = destinations,
        selected = destinations.firstOrNull { boxes.boxes[it].count < boxes.boxes[it].mons.size }
            ?: destinations.firstOrNull() ?: 0,
        label = { i -> boxes.boxes[i].let { "${it.name}   ${it.count}/${it.mons.size}" } },
        m = rememberGbaTextMetrics(),
        onPick = onPick,
        onDismiss = onDismiss,
        isEnabled = { i -> boxes.boxes[i].count < boxes.boxes[i].mons.size },
        detailOf = { i ->
            if (boxes.boxes[i].count >= boxes.boxes[i].mons.size) tr("FULL") else null
        },
    )
}

/**
 * A picker over the filled slots of [mons] (handed to [onPick] by slot index), each line the
 * creature's name with its [icon]; [initial] is the slot marked at the start.
 */
@Composable
private fun OptionSwapPicker(
    title: String,
    mons: List<MonView?>,
    initial: Int,
    metrics: GbaTextMetrics,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
    icon: @Composable (MonView) -> Unit,
) {
    val slots = mons.indices.filter { mons[it] != null }
    OptionSelector(
        title, slots, initial, { i -> mons[i]?.shownName ?: "" }, metrics, onPick, onDismiss,
        contentOf = { i ->
            val mon = mons[i]
            val row: (@Composable () -> Unit)? = if (mon != null) ({ icon(mon) }) else null
            row
        },
    )
}

// This file shows part of the Boxes screen: the responsive box layout, the box summary
// and the swap picker. Members declared in other parts and used here:
// private fun boxSwapPickerTitle(swapped: MonView?, metrics: GbaTextMetrics)
// private fun MonPanel(view: MonView, tables: PokedexTables, metrics: GbaTextMetrics, modifier: Modifier, vertical: Boolean, button: PanelButton)
// private fun BoxWindow(view: BoxView, boxIndex: Int, page: Int, state: BoxesUiState, metrics: GbaTextMetrics, onSelect: (Int) -> Unit, modifier: Modifier)

/**
 * Lays out the mon panel and the box window: side by side when the space is at least as wide
 * as it is tall, stacked otherwise. The box window takes the space the panel leaves.
 */
@Composable
private fun BoxWithConstraintsScope.BoxesScreenLayout(
    scale: Float,
    box: BoxView,
    boxIndex: Int,
    page: Int,
    state: BoxesUiState,
    metrics: GbaTextMetrics,
    onSelect: (Int) -> Unit,
    mon: MonView?,
    tables: PokedexTables?,
    button: PanelButton?,
) {
    // A square space counts as landscape.
    val landscape = maxWidth >= maxHeight
    val gap = (4 * scale).dp
    val boxWindow = @Composable { boxModifier: Modifier ->
        BoxWindow(box, boxIndex, page, state, metrics, onSelect, boxModifier)
    }
    if (landscape) {
        // The panel takes 36% of the width, capped at half the height so wide, short screens don't
        // get an oversized panel. At 1000×600 dp that is min(360, 300) = 300 dp.
        val panelWidth = minOf(maxWidth * 0.36f, maxHeight * 0.5f)
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            MonPanel(mon, tables, metrics, Modifier.width(panelWidth).fillMaxHeight(), false, button)
            // The box window gets whatever width the panel and gap leave.
            boxWindow(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // The panel takes 30% of the height, capped at 45% of the width. At 400×800 dp that is
        // min(240, 180) = 180 dp.
        val panelHeight = minOf(maxHeight * 0.3f, maxWidth * 0.45f)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            MonPanel(mon, tables, metrics, Modifier.fillMaxWidth().height(panelHeight), true, button)
            boxWindow(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * Empty slots are dropped, so list positions don't match box slot indices.
 */
fun boxSummaryList(box: BoxView): List<MonView> =
    box.mons.filterNotNull()

/**
 * Lets the player pick the party POKéMON to swap with a box mon. Party members holding MAIL
 * can't be picked.
 *
 * @param swapped the box mon held for the swap.
 * @param party the party POKéMON the swapped mon can trade places with.
 * @param onCancel cancels the swap and returns control to the box.
 * @param onPick swaps [swapped] with the given party mon.
 */
@Composable
fun BoxSwapPicker(
    swapped: MonView?,
    party: List<MonView>,
    onCancel: () -> Unit,
    onPick: (Int, MonView) -> Unit,
) {
    // A party of six or more gets the shorter prompt.
    val title = if (party.size >= 6) tr("Swap {0} for?", swapped?.shownName ?: "")
    else tr("Swap {0} with which POKéMON?", swapped?.shownName ?: "")
    val metrics = rememberGbaTextMetrics()

    // The back gesture cancels the swap like the CANCEL button.
    CompanionBackHandler(onBack = onCancel)

    // The party grid takes the space left above the title window.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(3 * metrics.u),
    ) {
        // The mail check is repeated here so a mail holder never reaches onPick, whatever
        // PartyGrid does with disabled entries. indexOf returns the first equal entry, so the
        // reported index points at the earlier of two equal views.
        PartyGrid(
            party,
            highlightSlot = -1,
            onPick = remember(party, onPick) {
                { mon -> if (!holdsMail(mon)) onPick(party.indexOf(mon), mon) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            dimmed = ::holdsMail,
        )
        OptionTitleWindow(
            title,
            metrics,
            content = { boxSwapPickerTitle(swapped, metrics) },
        ) {
            OptionButton(
                tr("CANCEL"),
                metrics,
                onClick = onCancel,
                modifier = Modifier.padding(start = 8 * metrics.u),
            )
        }
    }
}

/** Whether the mon holds a MAIL item. */
private fun holdsMail(view: MonView): Boolean = view.heldItemId in MAIL_ITEMS

@Composable
private fun swapPictureOf(view: MonView, tables: PokedexTables?): ImageBitmap? {
    val species = view.species.takeIf { !view.isEgg && tables != null } ?: 0
    return if (tables != null && species > 0) {
        rememberFrontSprite(tables, species, view.shiny)
    } else {
        // Eggs and missing tables fall back to the first frame of the box icon.
        remember(view.iconAsset) { peekMonIcon(view.iconAsset)?.let { cropToFirstFrame(it) } }
    }
}

private fun Modifier.graphicsLayerAlpha(a: Float): Modifier =
    this.then(Modifier.graphicsLayer { alpha = a })

private fun DrawScope.swapPicture(
    art: SwapArt?,
    cx: Float,
    cy: Float,
    room: Float,
    size: Float,
    white: Float,
    p: Float,
    alpha: Float,
) {
    // With no art, a spark stands in only while the picture is shrunk; at full size nothing is
    // drawn.
    if (art == null) {
        if (size < 1f) swapSpark(cx, cy, p, alpha)
        return
    }
    // Whole-number scale that fits the trimmed art into [room], shrunk by [size].
    val scale = ceil(
        floor(min(room / art.trim.width, min(room / art.trim.height, room / 48f))).coerceAtLeast(1f) * size
    )
    // Since ceil keeps any positive product at 1 or more, this only happens when size is zero or
    // less.
    if (scale < 1f) {
        swapSpark((cx / p).roundToInt() * p, (cy / p).roundToInt() * p, p, alpha)
        return
    }
    val w = (art.trim.width * scale).roundToInt()
    val h = (art.trim.height * scale).roundToInt()
    val topLeft = IntOffset((cx - w / 2f).roundToInt(), (cy - h / 2f).roundToInt())

    fun draw(a: Float, filter: ColorFilter?) {
        drawImage(
            image = art.image,
            srcOffset = IntOffset(art.trim.left, art.trim.top),
            srcSize = IntSize(art.trim.width, art.trim.height),
            dstOffset = topLeft,
            dstSize = IntSize(w, h),
            alpha = a,
            colorFilter = filter,
            filterQuality = FilterQuality.None,
        )
    }

    art.paper?.let { paper ->
        val cellW = w.toFloat() / art.trim.width
        val cellH = h.toFloat() / art.trim.height
        // The paper colour moves toward white as white rises, and it keeps its own alpha scaled by
        // alpha.
        val fill = lerp(paper, Color.White, white.coerceIn(0f, 1f)).copy(alpha = alpha * paper.alpha)
        // Fill the see-through pixels inside the sprite with the paper colour.
        art.holes?.forEach { idx ->
            val x = idx % art.image.width - art.trim.left
            val y = idx / art.image.width - art.trim.top
            drawRect(fill, Offset(topLeft.x + x * cellW, topLeft.y + y * cellH), Size(cellW, cellH))
        }
    }
    draw(alpha, null)
    // SrcIn keeps the art's own alpha, so only the opaque pixels turn white, laid over the normal
    // pass.
    if (white > 0f) draw(white.coerceIn(0f, 1f), SWAP_WHITE_FILTER)
}

private fun DrawScope.swapSpark(cx: Float, cy: Float, p: Float, alpha: Float, twinkle: Boolean = true) {
    val edge = Color(0xFF7BB4D5).copy(alpha = alpha)
    val fill = Color.White.copy(alpha = alpha)

    fun dot(color: Color, dx: Int, dy: Int) {
        drawRect(color, Offset(cx + (dx - 0.5f) * p, cy + (dy - 0.5f) * p), Size(p, p))
    }

    for ((dx, dy) in SPARK_EDGE) dot(edge, dx, dy)
    for ((dx, dy) in SPARK_FILL) dot(fill, dx, dy)
    if (twinkle) {
        // Rays on each axis: white inner pixel, tinted outer pixel.
        for (r in 5..6) {
            for ((dx, dy) in listOf(r to 0, -r to 0, 0 to r, 0 to -r)) {
                dot(if (r == 5) fill else edge, dx, dy)
            }
        }
    }
}

private fun DrawScope.swapBurst(cx: Float, cy: Float, side: Float, q: Float, p: Float) {
    // The ring grows from 0.2 to 0.6 of side as q goes from 0 to 1.
    val radius = (0.4f * q + 0.2f) * side
    // The fade is quadratic, so q = 0.5 still leaves alpha at 0.75.
    val fade = 1f - q * q
    val core = Color.White.copy(alpha = fade)
    val rim = Color(0xFF4A83B4).copy(alpha = fade)
    // Twelve pixel-snapped points on a ring, alternating long and short.
    for (i in 0 until 12) {
        val angle = i * PI.toFloat() / 6
        val r = if (i % 2 == 0) radius else 0.8f * radius
        val x = ((cx + cos(angle) * r) / p).roundToInt() * p
        val y = ((cy + r * sin(angle)) / p).roundToInt() * p
        // Before q reaches 0.6, each point is a white core ringed by a cross of rim pixels. After
        // that, only a single rim pixel is drawn.
        if (q < 0.6f) {
            for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                drawRect(rim, Offset(x - p / 2 + dx * p, y - p / 2 + dy * p), Size(p, p))
            }
        }
        drawRect(if (q < 0.6f) core else rim, Offset(x - p / 2, y - p / 2), Size(p, p))
    }
}

/** Mon info panel at GBA pixel scale: a "PKMN DATA" header over the mon detail,
 *  the dex-number block and an optional button. With [outlined] the header and
 *  detail sit in a left column beside the rest; otherwise everything is stacked. */
@Composable
private fun MonPanel(
    view: MonView?,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    outlined: Boolean,
    button: PanelButton? = null,
) {
    // u = one GBA pixel in dp; all insets and bevels are multiples of it.
    val u = metrics.u
    // Fixed 1x scale for the header and dex text, independent of the body metrics.
    val nameMetrics = rememberGbaTextMetrics(1f)
    // Every fixed GBA colour below is passed through PcColors with this flag, so the whole panel
    // follows the theme.
    val dark = OptionColors.dark
    // Eggs and missing tables show no species (0).
    @Composable fun monDetailContent(modifier: Modifier) = com.garromex.app.companion.ui.monDetailContent(modifier, u, dark = dark, tables = tables, species = if (view != null && !view.isEgg && tables != null) view.species ?: 0 else 0, monView = view)

    // Dex block ink: white over a black drop shadow, adjusted for the theme.
    val onSurface = PcColors.ink(Color(0xFFFFFFFF), dark)
    val inkShadow = PcColors.inkShadow(Color(0xFF000000), dark)

    // The dex number is computed once here, outside both layout branches, so either layout gets
    // the same value.
    val dexNum = rememberDexNumber(view, tables)
    // These local wrappers let both layouts share the same dex call with identical arguments.
    @Composable fun dexNumberContent() = com.garromex.app.companion.ui.dexNumberContent(view, onSurface, inkShadow, nameMetrics, u, metrics, dexNum)

    // "PKMN DATA" header at the fixed name scale.
    @Composable fun detailsHeader() = GbaText(
        text = tr("PKMN DATA"),
        color = PcColors.ink(Color(0xFFFFDE94), dark),
        shadow = PcColors.inkShadow(Color(0xFF52525A), dark),
        metrics = nameMetrics,
    )

    // Bevel shades for the panel frames.
    val frameShadow = PcColors.shade(Color(0xFF52525A), dark)   // shadow strips
    val frameShade = PcColors.shade(Color(0xFF73737B), dark)    // face fill
    val edgeGray = PcColors.shade(Color(0xFF9494AC), dark)      // outer frame
    if (outlined) {
        // Side-by-side layout: header and detail on the left, dex block and
        // button on the right.
        val frame = Modifier.drawBehind {
            // u is in dp, and drawRect works in pixels inside the draw scope.
            val uu = u.toPx()
            // 1u dark border around a lighter fill.
            drawRect(frameShadow)
            // With u = 2px on a 200×100px panel, this fill sits at (2, 2) and measures 196×96,
            // leaving a 2px frameShadow border.
            drawRect(edgeGray, topLeft = Offset(uu, uu),
                size = Size(size.width - 2 * uu, size.height - 2 * uu))
        }
        // The left column's width comes from the panel height through aspectRatio(0.85f), so a
        // 200dp-tall panel gives a 170dp left column. The right column takes whatever width is
        // left.
        Row(modifier.then(frame)) {
            // The face runs to the right edge and the shadow strip is drawn after it, so the strip
            // covers the face's last 2u. Swapping the two draws would hide the shadow.
            val gutter = Modifier.drawBehind {
                val uu = u.toPx()
                // Face fill inset 2u from the top and left, 4u shorter than the column.
                drawRect(frameShade, topLeft = Offset(2 * uu, 2 * uu),
                    size = Size(size.width - 2 * uu, size.height - 4 * uu))
                // 2u shadow strip down the right edge.
                drawRect(frameShadow, topLeft = Offset(size.width - 2 * uu, 0f),
                    size = Size(2 * uu, size.height))
            }
            // Left column: header centered over the detail view.
            Column(
                Modifier
                    .fillMaxHeight()
                    .aspectRatio(0.85f)    // width = 0.85 × height
                    .then(gutter)
                    // Insets: 6u sides and bottom, 4u top.
                    .padding(start = u * 6, top = u * 4, end = u * 6, bottom = u * 6),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(u * 3),
            ) {
                detailsHeader()
                // The weight gives the detail view all the height left after the header and the 3u
                // gap.
                monDetailContent(Modifier.fillMaxWidth().weight(1f))
            }
            // Right column: dex block centered in the free space, button below it.
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(u * 8),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                // This weighted column fills the height the button doesn't use, so the dex block
                // stays centred above the button. Without a button it centres in the whole column.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(u * 2, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                ) { dexNumberContent() }
                if (button != null) {
                    OptionButton(tk(button.label), metrics,
                        onClick = button.onClick, value = true,
                        active = button.enabled,
                        modifier = Modifier.fillMaxWidth())
                }
            }
        }
    } else {
        // Stacked layout: header and detail in a framed card, then the dex block
        // and the optional button below it.
        val border = Modifier.drawBehind {
            val uu = u.toPx()
            // 1u dark border around a lighter fill.
            drawRect(frameShadow)
            // This is the same 1u border as the outlined layout's outer frame.
            drawRect(edgeGray, topLeft = Offset(uu, uu),
                size = Size(size.width - 2 * uu, size.height - 2 * uu))
        }
        Column(
            modifier.then(border),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Draw order matters here. The face ends exactly at the bottom edge, and the shadow
            // strip drawn last covers its bottom 2u. With u = 2px and a 100px card, the face spans
            // y 4–100, the highlight y 90–92 and the shadow y 96–100.
            val frame = Modifier.drawBehind {
                val uu = u.toPx()
                // Face fill inset 2u from the top and sides.
                drawRect(frameShade, topLeft = Offset(2 * uu, 2 * uu),
                    size = Size(size.width - 4 * uu, size.height - 2 * uu))
                // 1u highlight line 5u above the bottom.
                drawRect(PcColors.shade(Color(0xFFA4A4B4), dark), topLeft = Offset(2 * uu, size.height - 5 * uu),
                    size = Size(size.width - 4 * uu, uu))
                // 2u shadow strip along the bottom edge, full width.
                drawRect(frameShadow, topLeft = Offset(0f, size.height - 2 * uu),
                    size = Size(size.width, 2 * uu))
            }
            // The weight lets the card take the height that the dex block and the button leave
            // over.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .then(frame)
                    // Insets: 6u sides, 4u top, 8u bottom.
                    .padding(start = u * 6, top = u * 4, end = u * 6, bottom = u * 8),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(u * 3),
            ) {
                detailsHeader()
                // The weight gives the detail view all the height left after the header and the 3u
                // gap.
                monDetailContent(Modifier.fillMaxWidth().weight(1f))
            }
            // Dex block: 8u horizontal, 6u vertical padding.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = u * 8, vertical = u * 6),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.Start,
            ) { dexNumberContent() }
            // Full-width button with the same padding as the dex block.
            if (button != null) {
                // The Box gives the button the same padding as the dex block above it.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = u * 8, vertical = u * 6),
                    contentAlignment = Alignment.TopStart,
                ) {
                    OptionButton(tk(button.label), metrics,
                        onClick = button.onClick, value = true,
                        active = button.enabled,
                        modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The active mon's picture well: the well background drawn behind, then the
 * front sprite (tinted with the Game Boy paper colour on Game Boy games), or
 * the mon's icon when no front sprite is available.
 */
@Composable
private fun MonPanelWell(
    size: Float,
    night: Boolean,
    tables: PokedexTables?,
    species: Int,
    view: MonView?,
    wellModifier: Modifier
) {
    Box(
        wellModifier
            .drawBehind { pictureWell(size.dp.toPx(), night) }
            .padding((size * 5).dp)
    ) {
        // With no tables or a species of 0 or less, there is no bitmap, and the icon is shown
        // instead when a view exists.
        val bitmap: ImageBitmap? = if (tables != null && species > 0) {
            rememberFrontSprite(tables, species, view != null && view.shiny)
        } else {
            null
        }
        // activeGame is read once, so the Game Boy check and the paper colour use the same game.
        val game = activeGame
        val tint: Color? = if (isGameBoyGame(game)) OptionColors.gbPaper(game) else null
        if (bitmap == null && view != null) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val density = LocalDensity.current
                // Largest whole multiple of the 32px icon that fits, at least 1x.
                val cellPx = with(density) { minOf(maxWidth, maxHeight).toPx() }
                // The cell size is rounded down to whole 32px steps, so a 100px cell gives 3x and
                // a 96px icon; a 20px cell gives 0, which is raised to 1x, and the 32px icon then
                // overflows the cell.
                val scale = floor(cellPx / 32f).coerceAtLeast(1f)
                MonIcon(view, with(density) { (scale * 32f).toDp() })
            }
        } else {
            TrimmedSprite(bitmap, Modifier.fillMaxSize(), tint)
        }
    }
}

/**
 * The active mon's text column: shown name (with a sparkle when shiny),
 * species name, the flow row of details, and the held item if any.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MonPanelInfo(
    view: MonView?,
    fg: Color,
    bg: Color,
    suffixMetrics: GbaTextMetrics,
    size: Float,
    nameMetrics: GbaTextMetrics,
    label: String
) {
    if (view != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbaText(view.shownName, fg, bg, nameMetrics)
            // Eggs never get the sparkle, even when the shiny flag is set.
            if (view.shiny && !view.isEgg) {
                ShinySparkle(nameMetrics, Modifier.padding(start = (3 * size).dp))
            }
        }
    }
    // Eggs show only their shown name; the species line, details and held item are skipped.
    if (view != null && !view.isEgg) {
        GbaText("/" + view.name, fg, bg, suffixMetrics)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            monPanelFlowItem(size, label, fg, bg, suffixMetrics, view, nameMetrics, this)
        }
        // A held item id of 0 means no item, so the row is left out.
        if (view.heldItemId != 0) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy((3 * size).dp)
            ) {
                ItemIcon(spriteAsset("items", view.heldItemId), suffixMetrics.lineHeight)
                GbaText(itemName(view.heldItemId), fg, bg, suffixMetrics)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MonPanel(
    view: MonView,
    number: String?,
    pixel: Dp,
    textColor: Color,
    shadowColor: Color,
    outlineColor: Color,
    fillColor: Color,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Level and gender side by side, followed by the optional number.
    val header: @Composable () -> Unit = {
        FlowRow {
            Row(
                Modifier.align(Alignment.CenterVertically).padding(end = 4 * pixel),
                horizontalArrangement = Arrangement.spacedBy(4 * pixel),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(tr("Lv{0}", view.level), textColor, shadowColor, smallMetrics)
                GenderMark(view.genderSymbol, smallMetrics)
            }
            if (number != null) {
                GbaText(
                    "#" + number,
                    textColor,
                    shadowColor,
                    metrics,
                    Modifier.align(Alignment.CenterVertically),
                )
            }
        }
    }
    // Outline filled edge to edge, with the panel colour inset by two pixels.
    val headerPanel = Modifier.drawBehind {
        drawRect(outlineColor)
        // The fill is inset by two pixels on each side, hence minus four. With pixel = 3px, a
        // 100x50 box gets a fill at (6,6) of 88x38.
        drawRect(
            color = fillColor,
            topLeft = Offset(pixel.toPx() * 2, 2 * pixel.toPx()),
            size = Size(size.width - pixel.toPx() * 4, size.height - 4 * pixel.toPx()),
        )
    }
    val bodyPanel = Modifier.drawBehind {
        drawRect(outlineColor)
        drawRect(
            color = fillColor,
            topLeft = Offset(pixel.toPx() * 2, 2 * pixel.toPx()),
            size = Size(size.width - pixel.toPx() * 4, size.height - 4 * pixel.toPx()),
        )
    }
    Column(modifier) {
        // Padding of four pixels keeps the content two pixels inside the fill.
        Box(headerPanel.padding(4 * pixel)) { header() }
        Box(bodyPanel.padding(4 * pixel)) { content() }
    }
}

// The box window: a header row with step arrows around the box name, and the
// box wallpaper filling the space below it.
@Composable
private fun BoxWindow(
    view: BoxView,
    boxIndex: Int,
    boxCount: Int,
    state: BoxesUiState,
    metrics: GbaTextMetrics,
    onStep: (Int) -> Unit,
    modifier: Modifier,
) {
    val u = metrics.u
    val dark = OptionColors.dark

    // Header: step arrows flank the box name, which opens the box picker.
    val wallpaper = BoxWallpapers.paper(view.wallpaper)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.rowHeight + 12 * u),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderButton(metrics, tr("Previous box"), Modifier.fillMaxHeight().width(u * 30), { onStep(-1) }) {
                ScrollArrow(true, u, dark)
            }
            // With weight 1f the name button takes whatever width the two 30u arrows leave.
            HeaderButton(metrics, tr("Pick a box"), Modifier.weight(1f).fillMaxHeight(), { state.picking = true }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    if (wallpaper != null) {
                        // If the asset is missing, the spacer below still appears.
                        gbaAsset(wallpaper.wallAsset)?.let { wall ->
                            Image(
                                bitmap = wall,
                                contentDescription = null,
                                modifier = Modifier.size(1.5f * metrics.lineHeight),
                                contentScale = ContentScale.FillBounds,
                            )
                        }
                        Spacer(Modifier.width(3 * u))
                    }
                    // A single line with an ellipsis stops long names from growing the header.
                    // The name on the box's title plate in its wallpaper's colours.
                    BoxWindow(wallpaper, view, u, dark, metrics)
                }
            }
            HeaderButton(metrics, tr("Next box"), Modifier.fillMaxHeight().width(u * 30), { onStep(1) }) {
                ScrollArrow(false, u, dark)
            }
        }

        Wallpaper(view, boxIndex, boxCount, state, metrics, onStep, Modifier.fillMaxWidth().weight(1f))
    }
}

// Vector "picture well": a rounded frame around a clipped screen with an
// offset grid of small squares. Everything is drawn in steps of [p] (one
// u-pixel in float px), so it reads as pixel art rather than a smooth shape.
private fun DrawScope.pictureWell(p: Float, dark: Boolean) {
    val b = 4f * p          // frame width (4 u-pixels), also the outer corner radius
    drawPixelRoundRect(PcColors.shade(Color(0xFF52525A), dark), Offset.Zero, size, b, p)
    // The inner rim is inset 2p per side with radius 2p, so 2p of the outer colour stays visible
    // as the border. For example, with p = 3 the outer radius is 12, the rim radius is 6, and the
    // screen inset is 12.
    drawPixelRoundRect(PcColors.shade(Color(0xFF7BB4D5), dark), Offset(2f * p, 2f * p), Size(size.width - b, size.height - b), b - 2f * p, p)
    val screen = Size(size.width - 8f * p, size.height - 8f * p)
    // With radius 0 the screen has square corners; only the frame is rounded.
    val shape = pixelRoundRectPath(screen, 0f, p, Offset(b, b))
    clipPath(shape) {
        drawRect(PcColors.shade(Color(0xFF9CCDEE), dark), Offset(b, b), screen)
        // This fill starts 8p in and ends 8p short of the far edges, so a 4p band of the darker
        // screen colour shows on every side.
        drawRect(PcColors.shade(Color(0xFFB4D5F6), dark), Offset(8f * p, 8f * p), Size(screen.width - 8f * p, screen.height - 8f * p))
        // Every other row of grid squares is shifted by one square.
        val grid = PcColors.shade(Color(0xFFD5E6FF), dark)
        var y = b
        var row = 0
        // The loops stop at the frame edge, but the last square can overhang it by up to 2p; the
        // clip trims that to the screen.
        while (y < size.height - b) {
            // Odd rows start one square (2p) further right, and columns repeat every 4p, so the
            // squares alternate like a checkerboard.
            val xOff = if (row % 2 == 0) 0f else 2f * p
            var x = b + xOff
            while (x < size.width - b) {
                drawRect(grid, Offset(x, y), Size(2f * p, 2f * p))
                x += 4f * p
            }
            y += 2f * p
            row++
        }
    }
}

@Composable
private fun BoxWindow(
    paper: BoxWallpapers.Paper,
    view: BoxView,
    pr: Dp,
    night: Boolean,
    metrics: GbaTextMetrics,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { boxFrameAndHeader(paper, pr.toPx(), night) },
        contentAlignment = Alignment.Center,
    ) {
        GbaText(
            view.name,
            color = PcColors.ink(0xFFFFFFFF, night),
            shadow = PcColors.inkShadow(0xFF393939, night),
            metrics = metrics,
        )
    }
}

/** A flush icon button: the [glyph] content is centered, with a pixel-stepped rounded focus
 *  ring and no background. */
@Composable
private fun HeaderButton(
    metrics: GbaTextMetrics,
    description: String,
    modifier: Modifier,
    onClick: () -> Unit,
    glyph: @Composable () -> Unit,
) {
    // This one source feeds both the focus ring and the clickable, so the ring follows the
    // clickable's own focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    val buttonModifier = modifier
        // Rounded focus ring with a corner of 2u.
        .gbaFocusRing(focused, PixelRoundedShape(metrics.u * 2))
        .semantics { contentDescription = description }
        .soundClickable(interactionSource = interaction, indication = null, onClick = onClick)
    Box(
        buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        glyph()
    }
}

@Composable
private fun ScrollArrow(ascending: Boolean, pr: Dp, night: Boolean) {
    // Reversing each row mirrors the art horizontally, giving the opposite arrow.
    val rows = if (ascending) ARROW else ARROW.map { it.reversed() }
    PixelArt(
        bitmap = rows,
        palette = mapOf(
            'L' to PcColors.shade(0xFF9494AC, night),
            'F' to PcColors.shade(0xFF73737B, night),
            'D' to PcColors.shade(0xFF52525A, night),
        ),
        modifier = Modifier.size(
            width = pr * 2 * rows[0].length,
            height = pr * 2 * rows.size,
        ),
    )
}

private fun DrawScope.boxFrameAndHeader(paper: BoxWallpapers.Paper, pr: Float, night: Boolean) {
    val frame = 2f * pr
    drawBevel(0f, frame, BoxWallpapers.shade(paper.frameLight, night), BoxWallpapers.shade(paper.frameDark, night))
    drawRect(BoxWallpapers.shade(0xFFFFFFFF, night), Offset(frame, frame), Size(size.width - 2 * frame, size.height - 2 * frame))
    // The header sits one pr inside the 2-pr frame, leaving a white margin around it.
    val header = frame + pr
    val headerHeight = size.height - 2 * header
    paper.header.forEachIndexed { index, argb ->
        val top = header + floor(index * headerHeight / paper.header.size / pr) * pr
        val bottom = if (index == paper.header.lastIndex) header + headerHeight
                     else header + floor((index + 1) * headerHeight / paper.header.size / pr) * pr
        drawRect(BoxWallpapers.shade(argb, night), Offset(header, top), Size(size.width - 2 * header, bottom - top))
    }
}

private fun DrawScope.drawBevel(
    inset: Float,
    width: Float,
    light: Color,
    dark: Color,
    topLeft: Color = light,
    bottomRight: Color = dark,
) {
    val innerWidth = size.width - 2 * inset
    val innerHeight = size.height - 2 * inset
    drawRect(light, Offset(inset, inset), Size(innerWidth, width))
    drawRect(topLeft, Offset(inset, inset), Size(width, innerHeight))
    // Strips are painted in order top, left, right, bottom, so later strips cover the corners. The
    // top-right corner takes dark, and the bottom-left and bottom-right corners take bottomRight.
    drawRect(dark, Offset(inset + innerWidth - width, inset), Size(width, innerHeight))
    drawRect(bottomRight, Offset(inset, inset + innerHeight - width), Size(innerWidth, width))
}

/**
 * Backdrop behind the PC screen: the backdrop tile repeated over the whole area and
 * scrolled by one GBA pixel per step, wrapping after one tile.
 */
@Composable
fun PcBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    val dark = OptionColors.dark
    val snapshot = remember(dark) { PcColors.backdropTile(dark) } // cached per theme brightness
    val pointPx = gbaPixelPx(LocalDensity.current)
    val macroSteps = 32
    val step = rememberSteps(macroSteps + 1, !LightCompanion.on)
    Canvas(modifier.clipToBounds()) {
        val span = macroSteps * pointPx
        // Because of the modulo, the shift stays within 0 to 31 points and never reaches a full
        // tile.
        val shift = (step.value % macroSteps) * pointPx // scroll offset, wraps every tile
        // The grid starts one tile up and left, and shift is always below span, so the top-left
        // edge stays covered. For example, pointPx 3 gives span 96, and step 5 gives shift 15 and
        // a start of -81.
        var y = -span + shift
        while (y < size.height) {
            var x = -span + shift
            while (x < size.width) {
                // FilterQuality.None keeps the scaled tile pixels hard-edged.
                drawImage(snapshot, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                    dstSize = IntSize(span.roundToInt(), span.roundToInt()),
                    filterQuality = FilterQuality.None)
                x += span
            }
            y += span
        }
    }
}

/**
 * The framed wallpaper inside the box panel: an outer and an inner bevel in the
 * wallpaper's own (theme-shaded) colours around the tiled wallpaper fill.
 * A horizontal swipe calls [onWallpaper] with 1 or -1.
 */
@Composable
private fun Wallpaper(
    box: BoxView,
    wallpaperId: Int,
    layer: Int,
    ui: BoxesUiState,
    metrics: GbaTextMetrics,
    onWallpaper: (Int) -> Unit,
    modifier: Modifier,
) {
    val u = metrics.u
    val density = LocalDensity.current
    val px = with(density) { u.toPx() }
    val dark = OptionColors.dark
    val walls = BoxWallpapers.paper(box.wallpaper)
    val wallTile = remember(box.wallpaper, dark, walls) { BoxWallpapers.tile(box.wallpaper, dark) }
    // The tiled fill starts inside both bevels.
    val frame = 4 * px

    BoxWithConstraints(
        modifier
            .clipToBounds()
            .drawBehind {
                val bevelWidth = 2 * px
                drawBevel(
                    0f, bevelWidth,
                    BoxWallpapers.shade(walls.frameLight, dark),
                    BoxWallpapers.shade(walls.frameDark, dark),
                )
                // The inner bevel starts where the outer one ends. Together they span 4 units,
                // which matches frame.
                drawBevel(
                    bevelWidth, bevelWidth,
                    BoxWallpapers.shade(walls.edgeTop, dark),
                    BoxWallpapers.shade(walls.edgeRight, dark),
                    BoxWallpapers.shade(walls.edgeLeft, dark),
                    BoxWallpapers.shade(walls.edgeBottom, dark),
                )
                // The tile loops run past the far edges, so this clip keeps the fill off the right
                // and bottom bevels.
                clipRect(frame, frame, size.width - frame, size.height - frame) {
                    val tile = wallTile.width * px
                    var y = frame
                    while (y < size.height) {
                        var x = frame
                        while (x < size.width) {
                            drawImage(wallTile, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                                dstSize = IntSize(tile.roundToInt(), tile.roundToInt()),
                                filterQuality = FilterQuality.None)
                            x += tile
                        }
                        y += tile
                    }
                }
            }
            .pointerInput(wallpaperId) {
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { if (abs(drag) > 24 * px) onWallpaper(if (drag < 0) 1 else -1) },
                    onHorizontalDrag = { _, amount -> drag += amount },
                )
            },
    ) {
        outsideWallpaperControl(frame, px, box, wallpaperId, layer, ui, u, density, metrics)
    }
}

/**
 * Lays the box's mons out in a grid inside the wallpaper, one focusable cell per
 * occupied slot, with each icon scaled in whole steps to fit its cell.
 */
@Composable
private fun WallpaperGrid(
    margin: Float,
    unitPx: Float,
    view: BoxView,
    groupKey: Int,
    cursor: Int,
    state: BoxesUiState,
    unitDp: Dp,
    density: Density,
    metrics: GbaTextMetrics,
    scope: BoxWithConstraintsScope,
) {
    // The grid is inset by the margin plus two units on every side, so this one inset is
    // subtracted twice from each dimension below.
    val gridLeft = margin + 2 * unitPx
    val gridRight = scope.constraints.maxWidth - 2 * gridLeft
    val boxGrid = scope.constraints.maxHeight - 2 * gridLeft
    val cols = boxColumns(view.mons.size)
    // Ceiling division, so a partly filled last row still gets a row: 30 mons in 6 columns give 5
    // rows, 31 give 6.
    val rows = (view.mons.size + cols - 1) / cols
    val cellW = gridRight / cols
    val cellH = boxGrid / rows
    // Icons scale in whole multiples of 32px. For a 100px cell, a wallpaper gives floor(100/24) =
    // 4, so 128px, and no wallpaper gives floor(100/32) = 3, so 96px. The result is never below
    // 32px.
    val spritePx = floor(min(cellW, cellH) / if (view.wallpaper >= 0) 24f else 32f).coerceAtLeast(1f) * 32f

        // Opening uses an index into this non-null list, not the slot index, because empty slots
        // are left out here.
        val present = view.mons.filterNotNull()
        // Positions come from the slot index before empty slots are skipped, so each mon keeps its
        // place in the grid.
        for ((i, slot) in view.mons.withIndex()) {
            val cx = gridLeft + (i % cols) * cellW
            val cy = gridLeft + (i / cols) * cellH
            if (slot == null) continue
            // Keying by group and slot keeps each cell's interaction source and focus state tied
            // to that slot. A new groupKey starts them fresh.
            key(groupKey, i) {
                val source = remember { MutableInteractionSource() }
                val focused by source.collectIsFocusedAsState()
                val onCursor = i == cursor
                Box(
                    Modifier
                        .offset { IntOffset(cx.roundToInt(), cy.roundToInt()) }
                        .size(with(density) { cellW.toDp() }, with(density) { cellH.toDp() })
                        // every cell is a focus target; focusing one moves the look there
                        .onFocusChanged { if (it.isFocused) state.looked = i }
                        .gbaFocusRing(
                            focused, PixelRoundedShape(3 * unitDp)
                        )
                        .semantics { contentDescription = slot.shownName }
                        .soundClickable(
                            source,
                            null,
                            onClick = {
                                // Tapping the mon that already holds the cursor opens
                                // it; any other tap moves the look there.
                                if (onCursor) state.open = present.indexOf(slot)
                                else state.looked = i
                            }
                        )
                        .focusStart(onCursor),
                    contentAlignment = Alignment.Center
                ) {
                    if (onCursor) Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                        val rnd = 3 * unitPx
                        drawPixelRoundRect(CURSOR_FILL, Offset.Zero, size, rnd, unitPx)
                        drawPixelRoundFrame(CURSOR_FRAME, Offset.Zero, size, rnd, unitPx, unitPx)
                    } else if (slot.shiny && !slot.isEgg)
                        Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                            val rnd = 3 * unitPx
                            drawPixelRoundRect(shinyPale, Offset.Zero, size, rnd, unitPx)
                            drawPixelRoundFrame(shinyGold, Offset.Zero, size, rnd, unitPx, unitPx)
                        }
                    // a shiny under the cursor still gets its gold frame on top
                    if (onCursor && slot.shiny && !slot.isEgg)
                        // Drawn after the cursor canvas, so the gold frame sits above the cursor.
                        Canvas(Modifier.fillMaxSize().padding(unitDp * 2)) {
                            drawPixelRoundFrame(shinyGold, Offset.Zero, size, 3 * unitPx, unitPx, unitPx)
                        }
                    val iconSize = with(density) { spritePx.toDp() }
                    // requiredSize makes the icon keep its scaled size even when that exceeds the
                    // cell.
                    MonIcon(slot, iconSize, Modifier.requiredSize(iconSize), false)
                    if (slot.shiny && !slot.isEgg) ShinySparkle(
                        metrics,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = unitDp * 2, top = unitDp * 2)
                    )
                }
            }
        }
}

@Composable
fun BoxDepositPicker(boxes: BoxesView, selectedPartyMon: MonView?, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    OptionSelector(
        title = tr("Deposit {0} in which BOX?", selectedPartyMon?.shownName ?: ""),
        options = boxes.boxes.indices.toList(),
        selected = boxes.currentBox,
        label = remember(boxes) { { i: Int -> val b = boxes.boxes[i]; "${b.name}   ${b.count}/${b.mons.size}" } },
        m = rememberGbaTextMetrics(),
        onPick = onPick,
        onDismiss = onDismiss,
        detailOf = remember(boxes) {
            { i: Int -> val b = boxes.boxes[i]; if (b.count >= b.mons.size) tr("FULL") else null }
        }
    )
}


/**
 * Full-screen overlay animating the swap between a box mon and a party mon. The backdrop
 * darkens over the first 220 ms. A tap or a back press before 1750 ms skips to the end;
 * after that it calls [onDone].
 *
 * [fixedElapsed] pins the animation to the given time instead of running the frame clock.
 */
@Composable
fun BoxSwapAnimation(
    anim: BoxSwapAnim,
    tables: PokedexTables?,
    onDone: () -> Unit,
    fixedElapsed: Long? = null
) {
    val metrics = rememberGbaTextMetrics()
    val altMetrics = rememberGbaTextMetrics(1f)
    val u = metrics.u
    val navBar = OptionColors.dark
    // Stable-captured completion callback: the animation LaunchedEffect keys on [anim] only,
    // so a fresh lambda capture on recomposition must NOT restart the animation mid-flight.
    val doneCb = rememberUpdatedState(onDone)
    // Keyed on anim so that a new swap restarts from zero.
    val elapsed = remember(anim) { mutableStateOf(0L) }
    // When LightCompanion.on is set, the animation starts out skipped and shows its final state at
    // once.
    val skipped = remember(anim) { mutableStateOf(LightCompanion.on) }
    if (fixedElapsed == null) {
        LaunchedEffect(anim) {
            // Elapsed time counts from the first frame after launch, not from composition.
            val start = withFrameMillis { it }
            // The loop stops at 1950 ms or as soon as a tap sets skipped, so the frame clock never
            // runs past the end of the animation.
            while (!skipped.value && elapsed.value < SWAP_DONE) {
                val frame = withFrameMillis { it }
                elapsed.value = frame - start
            }
        }
    }
    // Once skipped, t is pinned at 1950, so the backdrop is fully dark and the next tap reaches
    // onDone instead of skipping again.
    val t = fixedElapsed ?: if (skipped.value) SWAP_DONE else elapsed.value
    // Taps skip to the end of the animation, or close it once it is nearly done.
    val skip = remember(t, skipped, doneCb) {
        { tapSwap(t, skipped, doneCb) }
    }
    // A hardware back skips like a tap does.
    CompanionBackHandler { skip() }

    val boxPic = anim.boxMon?.let { swapPictureOf(it, tables) }
    val partyPic = anim.partyMon?.let { swapPictureOf(it, tables) }
    val game = activeGame
    // Paper and enclosedClear are only computed for Game Boy games; otherwise both are null.
    val paper = if (isGameBoyGame(game)) OptionColors.gbPaper(game) else null
    val boxArt = remember(boxPic, paper) {
        boxPic?.let {
            SwapArt(it, opaqueBounds(it), paper,
                backdropEnclosedClear = if (paper != null) enclosedClear(it) else null)
        }
    }
    val partyArt = remember(partyPic, paper) {
        partyPic?.let {
            SwapArt(it, opaqueBounds(it), paper,
                backdropEnclosedClear = if (paper != null) enclosedClear(it) else null)
        }
    }
    // The backdrop fade runs from 0 to 1 over 220 ms; for example, t = 110 gives p = 0.5 and a
    // black alpha of 0.40.
    val p = (t / 220f).coerceIn(0f, 1f)
    val interactionSource = remember { MutableInteractionSource() }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color.Black.copy(alpha = p * 0.80f)) }
            .soundClickable(interactionSource, null) { skip() }
    ) {
        SwapScene(p, anim, navBar, t, boxArt, partyArt, u, altMetrics, metrics, doneCb.value)
    }
}

private fun setSkipped(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun tapSwap(t: Long, skipped: MutableState<Boolean>, doneCb: State<() -> Unit>) {
    if (t < SWAP_END) {
        // Before 1750 ms a tap only jumps to the end of the animation.
        setSkipped(skipped, true)
    } else doneCb.value()
}

/** The swap picker's header: the held box mon's icon, before the title. */
@Composable
private fun boxSwapPickerTitle(swapped: MonView?, metrics: GbaTextMetrics) {
    if (swapped != null) MonIcon(swapped, metrics.lineHeight * 1.5f)
}

/** The first frame (the top square) of an icon sheet whose frames stack downward. */
internal fun cropToFirstFrame(sheet: ImageBitmap): ImageBitmap {
    val side = sheet.width
    if (sheet.height <= side) return sheet
    val pixels = IntArray(side * side)
    sheet.readPixels(pixels, 0, 0, side, side)
    return imageBitmapOf(pixels, side, side)
}

// A shiny mon's cell in the box: a pale fill in a gold frame.
private val shinyPale = Color(0xFFFFF6C5)
private val shinyGold = Color(0xFFE6B422)

/** The shiny mark: a gold sparkle at the text's pixel scale. */
@Composable
private fun ShinySparkle(metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    PixelArt(PixelIcons.sparkle, mapOf('1' to shinyGold), modifier.size(metrics.u * PixelIcons.sparkle.size))
}

/** The gender mark of a [symbol] of 1 (male) or 2 (female); nothing for any other value. */
@Composable
internal fun GenderMark(symbol: Int, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    val (icon, color) = when (symbol) {
        1 -> PixelIcons.male to Color(0xFF4A83E6)
        2 -> PixelIcons.female to Color(0xFFE65252)
        else -> return
    }
    PixelArt(icon, mapOf('1' to color), modifier.size(metrics.u * icon.size))
}

/** A wallpaper's picture for the box's name button: its fill tile, drawn (see [BoxWallpapers.tile]). */
@Composable
private fun gbaAsset(wall: Int): ImageBitmap? {
    val dark = OptionColors.dark
    return remember(wall, dark) { BoxWallpapers.tile(wall, dark) }
}

/** The mon panel's detail: the selected mon's picture in its well, then its names, details and held item. */
@Composable
private fun monDetailContent(
    modifier: Modifier,
    u: Dp,
    dark: Boolean,
    tables: PokedexTables?,
    species: Int,
    monView: MonView?,
) {
    val metrics = rememberGbaTextMetrics()
    val fg = PcColors.ink(PcColors.PANEL_TEXT, dark)
    val bg = PcColors.inkShadow(PcColors.TITLE_SHADOW, dark)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(u * 2)) {
        MonPanelWell(u.value, dark, tables, species, monView, Modifier.fillMaxWidth().weight(1f))
        MonPanelInfo(monView, fg, bg, metrics, u.value, metrics, monView?.partyAilment.orEmpty())
    }
}

/** The detail row's items: the mon's types, then [label] (its ailment) when it has one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun monPanelFlowItem(
    size: Float,
    label: String,
    fg: Color,
    bg: Color,
    suffixMetrics: GbaTextMetrics,
    view: MonView,
    nameMetrics: GbaTextMetrics,
    scope: FlowRowScope,
) {
    for (type in view.types) GbaText(type, fg, bg, suffixMetrics)
    if (label.isNotEmpty()) GbaText(label, fg, bg, suffixMetrics)
}

/** The selected mon's national dex number, three digits; null for an egg, without tables or an unknown species. */
@Composable
private fun rememberDexNumber(view: MonView?, tables: PokedexTables?): String? =
    remember(view?.species, view?.isEgg, tables) {
        if (view == null || view.isEgg || tables == null) null
        else PokedexSource.nationalOf(tables, view.species).takeIf { it > 0 }?.toString()?.padStart(3, '0')
    }

/** The dex block: the mon's level, gender and dex number over its ability. Nothing without a mon. */
@Composable
private fun dexNumberContent(
    view: MonView?,
    ink: Color,
    shadow: Color,
    nameMetrics: GbaTextMetrics,
    u: Dp,
    metrics: GbaTextMetrics,
    number: String?,
) {
    if (view == null) return
    val dark = OptionColors.dark
    MonPanel(view, number, u, ink, shadow, PcColors.shade(PcColors.FRAME, dark),
        PcColors.shade(PcColors.PANEL_TOP, dark), nameMetrics, metrics) {
        GbaText(view.abilityName ?: view.shownName, ink, shadow, metrics)
    }
}

/** The box's mons over its wallpaper, inside [margin]: the cursor on the looked-at mon, else on the first. */
@Composable
private fun BoxWithConstraintsScope.outsideWallpaperControl(
    margin: Float,
    unitPx: Float,
    box: BoxView,
    groupKey: Int,
    layer: Int,
    ui: BoxesUiState,
    unitDp: Dp,
    density: Density,
    metrics: GbaTextMetrics,
) {
    val cursor = ui.looked?.takeIf { box.mons.getOrNull(it) != null } ?: box.mons.indexOfFirst { it != null }
    WallpaperGrid(margin, unitPx, box, groupKey, cursor, ui, unitDp, density, metrics, this)
}

/**
 * The swap over the darkened page: the box mon's picture (left) and the party mon's (right) turn
 * white, shrink to sparks, trade places with a burst where they land, and grow back in colour; the
 * box's name and the result's words then fade in below.
 */
@Composable
private fun BoxWithConstraintsScope.SwapScene(
    p: Float,
    anim: BoxSwapAnim,
    night: Boolean,
    t: Long,
    boxArt: SwapArt?,
    partyArt: SwapArt?,
    u: Dp,
    altMetrics: GbaTextMetrics,
    metrics: GbaTextMetrics,
    onDone: () -> Unit,
) {
    fun phase(from: Long, to: Long) = ((t - from).toFloat() / (to - from)).coerceIn(0f, 1f)
    val travel = phase(SWAP_SHRUNK, SWAP_LANDED)
    val scale = if (t < SWAP_LANDED) 1f - phase(SWAP_WHITE, SWAP_SHRUNK) else phase(SWAP_LANDED, SWAP_GROWN)
    val white = if (t < SWAP_LANDED) phase(SWAP_IN, SWAP_WHITE) else 1f - phase(SWAP_LANDED, SWAP_GROWN)
    val room = maxOf(SWAP_PICTURE_MIN, minOf(maxWidth / 3, maxHeight / 2))
    Canvas(Modifier.fillMaxSize()) {
        val px = u.toPx()
        val side = room.toPx()
        val cy = size.height * 0.4f
        val left = size.width * 0.25f
        val right = size.width * 0.75f
        swapPicture(boxArt, left + (right - left) * travel, cy, side, scale, white, px, p)
        swapPicture(partyArt, right + (left - right) * travel, cy, side, scale, white, px, p)
        if (t in SWAP_LANDED until SWAP_GROWN) {
            swapBurst(left, cy, side, phase(SWAP_LANDED, SWAP_GROWN), px)
            swapBurst(right, cy, side, phase(SWAP_LANDED, SWAP_GROWN), px)
        }
    }
    if (t >= SWAP_GROWN) {
        val ink = PcColors.ink(PcColors.PANEL_TEXT, night)
        val shadow = PcColors.inkShadow(PcColors.TITLE_SHADOW, night)
        Column(
            Modifier.align(Alignment.BottomCenter).padding(u * 8).graphicsLayerAlpha(phase(SWAP_GROWN, SWAP_END)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GbaText(anim.boxName, ink, shadow, altMetrics)
            GbaText(anim.message, ink, shadow, metrics, maxLines = 3)
        }
    }
}
