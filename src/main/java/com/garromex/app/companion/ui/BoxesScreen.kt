package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.BoxChangeResult
import com.garromex.app.companion.data.BoxMoveResult
import com.garromex.app.companion.data.BoxSortResult
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.activeSpeciesNames
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppFonts
import kotlin.math.abs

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
                onUseBox: ((Int) -> Unit)? = null) {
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

    BoxWithConstraints(modifier.fillMaxSize()) {
        val panelW = maxWidth * PANEL_W
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight()
                    .padding(horizontal = u)) {
                // Name header (tappable → the box picker) between the box
                // arrows, the count at its right edge.
                Row(Modifier.fillMaxWidth().padding(bottom = u),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("<", Modifier.clickable { onSwitch(-1) },
                        fontFamily = gbaFont())
                    Text(box.name, Modifier.weight(1f)
                            .clickable { ui.picking = true },
                        fontFamily = gbaFont())
                    // mons.size counts empty slots too, so this reads filled over capacity, such
                    // as 7/30.
                    Text("${box.count}/${box.mons.size}",
                        fontFamily = gbaFont())
                    Text(">", Modifier.clickable { onSwitch(1) },
                        fontFamily = gbaFont())
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    BoxGrid(cells = box.mons, sel = sel,
                        onLook = { ui.looked = it })
                    // A thin outline around the selection.
                    BoxCursor(sel = sel, slots = box.mons.size)
                }
            }
            // The right panel: the selected mon's name and the action button.
            Column(Modifier.width(panelW).fillMaxHeight()
                    .padding(vertical = u)) {
                if (chosen != null) {
                    // With no tables, or no entry for the species, the panel shows an empty name
                    // instead of failing.
                    Text(tables?.let { activeSpeciesNames[chosen.species] } ?: "",
                        fontFamily = gbaFont(), maxLines = 1)
                }
                Spacer(Modifier.weight(1f))
                if (button != null) {
                    Text(button.label,
                        Modifier.clickable(enabled = button.enabled,
                            onClick = button.onClick),
                        fontFamily = gbaFont())
                }
            }
        }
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
}

/** The share of the page's width the right panel takes. */
private const val PANEL_W = 0.36f

// Boxes with 30 slots are laid out in six columns, all others in five.
private fun boxColumns(slots: Int): Int = if (slots == 30) 6 else 5

/** The side of one box cell: the largest that fits the box's rows and columns in this space. */
private fun BoxWithConstraintsScope.boxCell(slots: Int): Dp {
    val cols = boxColumns(slots)
    val rows = (slots + cols - 1) / cols
    return minOf(maxWidth / cols, maxHeight / rows)
}

/** The page's text font: the one the user wears. */
@Composable
private fun gbaFont(): FontFamily = AppFonts.current.family()

/**
 * A box's slots in rows of [boxColumns]; each filled slot shows its icon ([ICON] over an
 * [ICON_CELL] cell, so icons overlap their neighbours as in the game's PC) and a tap looks at it.
 */
@Composable
private fun BoxGrid(cells: List<MonView?>, sel: Int, onLook: (Int) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val cell = boxCell(cells.size)
        val icon = cell * (ICON / ICON_CELL)
        Column {
            cells.indices.chunked(boxColumns(cells.size)).forEach { row ->
                Row {
                    for (i in row) {
                        val mon = cells[i]
                        val slot = if (mon == null) Modifier.size(cell) else Modifier.size(cell)
                            .semantics { contentDescription = mon.shownName }
                            .clickable { onLook(i) }
                        Box(slot, contentAlignment = Alignment.Center) {
                            if (mon != null) MonIcon(mon, icon, Modifier.requiredSize(icon))
                        }
                    }
                }
            }
        }
    }
}

/** The cursor over slot [sel] of a box of [slots] laid out as [BoxGrid] lays it; none while [sel] is -1. */
@Composable
private fun BoxCursor(sel: Int, slots: Int) {
    if (sel < 0) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val cell = boxCell(slots)
        val cols = boxColumns(slots)
        Canvas(Modifier.offset(cell * (sel % cols), cell * (sel / cols)).size(cell)) {
            drawRect(CURSOR_FILL)
            drawRect(CURSOR_FRAME, style = Stroke(width = 1.dp.toPx()))
        }
    }
}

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
