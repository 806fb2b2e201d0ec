/*
 * Draws the battle action keys beside the battle picture, slides them on and off screen, and opens
 * move or party lists over a dimming scrim. BattleButtons measures the room beside the picture and
 * picks a column lane or a row lane that avoids the obstacles. It places three keys and an
 * optional UNDO key, and it keeps the open list window as local state: keys set that window, and
 * the lists clear it through one shared close lambda. ActionButton chooses between the Gen5 key
 * and a framed key with an icon and a fitted label. BattleList scales its panel to a whole-pixel
 * size and slides it in from the right, and FittedGbaText steps down font sizes until a label
 * fits.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.unit.times
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.BattleOverlayState
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.battleButtonsLane
import com.garromex.app.companion.battleButtonsRow
import com.garromex.app.companion.undoKeyClear
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.pixelFontFamily

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Apart from SLIDE_MS, which is in milliseconds, every layout constant here is a count of
 * text-metric units (u, or a list's unit), not dp.
 */
private const val EDGE = 13
private const val MAX_BUTTON = 56
private const val MAX_WIDTH = 76
private const val MIN_ROOM = 40
private const val MIN_WIDTH = 64
private const val MOVE_GAP = 3
private const val MOVE_GRID_H = 202
private const val MOVE_LIST_W = 196
private const val MOVE_ROW = 38
private const val PARTY_GAP = 3
private const val PARTY_LIST_W = 192
private const val PARTY_ROW = 34
private const val SLIDE_MS = 260
private const val UNDO_KEY = 30
private const val WORD_ROOM = 18

/** Shadow under white button labels. */
private val ButtonShadow = Color(0xFF383838)

/**
 * Palettes map the characters of a pixel-art row to colours; each map covers only the characters
 * its art uses.
 */
private val UNDO_ICON = mapOf('1' to Color.White)

private val POKE_BALL = mapOf(
    'K' to Color(0xFF202020),
    'R' to Color(0xFFE83028),
    'W' to Color.White,
    'H' to Color(0xFFF8A8A0),
)

/**
 * The icon is 16 rows of 16 characters, matching the 16-unit square PixelArt draws it in. 'K' and
 * 'B' take their colours from RUN_COLORS, and '.' has no entry there.
 */
private val RUN_ICON = listOf(
    "........KKK.....",
    ".......KBBBK....",
    ".......KBBBK....",
    "........KKK.....",
    "......KKBBK.....",
    "....KKBBBBBKK...",
    "...KBK.KBBK.KBK.",
    "...KK..KBBK..KK.",
    ".......KBBBK....",
    "......KBBKBBK...",
    ".....KBBK.KBBK..",
    "....KBBK...KBK..",
    "..KKBBK....KBK..",
    "..KBBK.....KBBK.",
    "...KK.......KK..",
    "................",
)

private val RUN_COLORS = mapOf(
    'K' to Color(0xFF1C2A44),
    'B' to Color.White,
)

@Composable
fun rememberBattleButtonsRead(snapshot: SnapshotView): Boolean {
    // The state object survives recomposition. The effect below feeds it fresh battle flags, and
    // the caller gets state.read as of this composition.
    val state = remember { BattleOverlayState() }
    // Keyed on both flags, so a change in either one relaunches the effect and cancels a
    // still-running observe call.
    LaunchedEffect(snapshot.inBattle, snapshot.battleInputState) {
        state.observe(snapshot.inBattle, snapshot.battleInputState)
    }
    return state.read
}

// Battle action keys (FIGHT / POKéMON / RUN, plus UNDO) sliding in beside the
// battle picture, and the move and party lists they open.
@Composable
fun BattleButtons(
    snapshot: SnapshotView,
    shown: Boolean,
    input: BattleInput?,
    cheats: Boolean,
    modifier: Modifier = Modifier,
    // Battle picture bounds in px; null assumes a 3:2 picture centred in the width.
    pictureRect: Rect? = null,
    topInsetPx: Int = 0,
    bottomInsetPx: Int = 0,
    onOverlayChange: (Boolean) -> Unit = {},
    initialWindow: BattleButtonsWindow? = null,
    cursor: Int? = null,
    style: BattleStyle = BattleStyle.GEN4,
    // Areas (px) the keys must stay clear of.
    obstacles: List<Rect> = emptyList(),
    allowPictureOverlap: Boolean = false,
) {
    // Holds which list is open; null means none, and only then may the keys slide in.
    // initialWindow is read only on the first composition, because remember has no keys.
    var window by remember { mutableStateOf(initialWindow) }
    val inputState = snapshot.battleInputState
    // Input states 4 and 5 keep the keys hidden.
    val resolving = inputState == 5 || inputState == 4
    // Runs from 0, keys in place, to 1, keys off screen. It reaches 0 only when shown, with no
    // list open and an input state other than 4 or 5. In inspection mode snap() jumps straight to
    // the target, so previews show the settled layout.
    val slide by animateFloatAsState(
        if (shown && window == null && !resolving) 0f else 1f,
        if (LocalInspectionMode.current) snap() else tween(SLIDE_MS, easing = FastOutSlowInEasing),
        label = "battle-buttons",
    )
    // movesSlide and partySlide rise to 1 while their list is open and fall back after window
    // clears; the lists keep drawing while these are above 0, so they can slide out.
    val movesSlide by animateFloatAsState(
        if (window == BattleButtonsWindow.MOVES) 1f else 0f,
        if (LocalInspectionMode.current) snap() else tween(SLIDE_MS, easing = FastOutSlowInEasing),
        label = "moves-list",
    )
    val partySlide by animateFloatAsState(
        if (window == BattleButtonsWindow.PARTY) 1f else 0f,
        if (LocalInspectionMode.current) snap() else tween(SLIDE_MS, easing = FastOutSlowInEasing),
        label = "party-list",
    )
    // Keyed on shown and inputState only, so opening a window does not rerun it. Example: MOVES
    // open at state 3 stays open, PARTY open at state 3 closes, and hiding the keys closes either
    // one.
    LaunchedEffect(shown, inputState) {
        // A window stays open only at the action prompt (2), or at the move prompt (3) with the moves open.
        if (!shown ||
            (inputState != 2 &&
                (window != BattleButtonsWindow.MOVES || inputState != 3))
        ) window = null
    }
    OverlayPresence(window != null, true, onOverlayChange)
    // The early return comes after the effects and OverlayPresence, so those keep running. It
    // stops drawing only once all three animations have settled at their hidden ends, so closing
    // keys and lists still finish sliding out.
    if (!shown && slide == 1f && movesSlide == 0f && partySlide == 0f) return

    val busy = rememberBattleInputBusy(input)
    val metrics = rememberGbaTextMetrics(1f)
    val u = metrics.u
    val density = LocalDensity.current
    // gen1Buttons overrides the GEN5 style.
    val gen5 = style == BattleStyle.GEN5 && !gen1Buttons
    BoxWithConstraints(modifier.fillMaxSize()) {
        with(density) {
            val widthPx = maxWidth.toPx()
            val heightPx = maxHeight.toPx()
            // The room is the width left right of the picture. Without pictureRect, a 3:2 picture
            // of full height is 1.5 × height wide and centred, so its right edge is (width + 1.5 ×
            // height) / 2. For example, 2400 × 1080 px gives a right edge of 2010 and 390 px of
            // room. A null column width leaves the box empty.
            val column = battleButtonsColumnWidth(
                (widthPx - (pictureRect?.right ?: ((1.5f * heightPx + widthPx) / 2))).toDp(),
                u,
                allowPictureOverlap,
            ) ?: return@BoxWithConstraints
            val gap = 5 * u
            val top = topInsetPx.toDp() + u * 3
            val bottom = bottomInsetPx.toDp() + u * 3
            // The height left for three keys is the full height minus the top and bottom insets
            // and two gaps. fitH is a third of that, capped at MAX_BUTTON units and never
            // negative. For example, at u = 3 px with 1080 px height, 60 px insets and 15 px gaps:
            // 930 / 3 = 310, capped to 168.
            val room = constraints.maxHeight - top.roundToPx() - bottom.roundToPx() - gap.roundToPx() * 2
            val fitH = min((MAX_BUTTON * u).roundToPx(), (room / 3).coerceAtLeast(0)).toDp()
            val actionable = inputState == 2
            val enabled = input != null && !busy
            val player = snapshot.battlePlayer.getOrNull(0)
            val moves = (player?.moves ?: emptyList()).take(4)
            val wild = snapshot.enemyParty.isEmpty()   // RUN only in wild battles
            // With overlap allowed, the EDGE padding is dropped and 8 dp is trimmed off the right
            // limit instead.
            val edge = if (allowPictureOverlap) 0.dp else EDGE * u
            val trim = if (allowPictureOverlap) 8.dp else 0.dp
            val trimPx = trim.roundToPx()
            val laneW = column + edge
            val laneWPx = laneW.roundToPx()
            // The right limit reaches past the screen width by edge, less the trim. stack is the
            // full three-key column measured from the top inset.
            val rightPx = edge.roundToPx() + widthPx - trimPx
            val topPx = top.roundToPx().toFloat()
            val stack = Rect(0f, topPx, rightPx, fitH.roundToPx() * 3 + topPx + gap.roundToPx() * 2)
            // battleButtonsLane is asked for a lane laneWPx wide within stack that avoids the
            // obstacles; when it returns null, keys draw only if a row lane is found.
            val fitLane = battleButtonsLane(stack, laneWPx.toFloat(), obstacles)
            val rowKeyW = minOf(column, 88.dp)
            val rowH = 42.dp
            // On short screens with overlap allowed, the keys go in a row instead of a column.
            val row = if (allowPictureOverlap && maxHeight < 500.dp && fitLane?.right != rightPx) {
                val area = Rect(0f, stack.top, rightPx, heightPx - bottom.roundToPx())
                val pad = u.toPx()
                // The row needs three key widths plus two gaps across and rowH down, and it keeps
                // one unit clear of every obstacle.
                battleButtonsRow(
                    area,
                    (rowKeyW.roundToPx() * 3 + gap.roundToPx() * 2).toFloat(),
                    rowH.roundToPx().toFloat(),
                    obstacles.map { it.inflate(pad) },
                )
            } else null
            // A found row wins over the column lane, and the key height follows whichever lane is
            // used.
            val lane = row ?: fitLane
            val buttonH = if (row != null) rowH else fitH

            if (lane != null && buttonH > 0.dp) {
                // Column keys are two units narrower than the lane and shifted two units right;
                // row keys use the lane width capped at 88 dp.
                val keyW = if (row == null) laneW - 2 * u else rowKeyW
                // The offset is taken from the top-end corner, so x = lane.right − width. When the
                // lane ends at rightPx, x is positive and the keys run past the right side by up
                // to edge, which ActionButton's end padding offsets.
                val x = (lane.right - widthPx).toDp()
                val y = lane.top.toDp()
                val w = lane.width.toDp()
                val h = lane.height.toDp()
                // Column keys stack downwards; row keys line up across.
                val keyAt = { index: Int ->
                    Modifier
                        .offset(
                            if (row == null) u * 2 else (keyW + gap) * index,
                            if (row == null) (gap + buttonH) * index else 0.dp,
                        )
                        .size(keyW, buttonH)
                }
                // At slide 1 the translation moves the box by its own width plus the space between
                // lane.right and the screen width, which puts it just off screen. At slide 0 the
                // box sits in place.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x, y)
                        .size(w, h)
                        .graphicsLayer { translationX = slide * (size.width + widthPx - lane.right) }
                ) {
                    // Keys at least 42 units tall get the 24-unit icon; shorter keys get the
                    // 16-unit one.
                    val iconSize = (if (buttonH >= u * 42) 24 else 16) * u
                    Box(keyAt(0)) {
                        // FIGHT is live at the action prompt or the move prompt (3) when the lead
                        // has moves. It opens the MOVES window instead of sending input.
                        ActionButton(
                            tr("FIGHT"),
                            iconSize,
                            { HudSpecies(player?.iconAsset, iconSize) },
                            FightRed,
                            FightRedDark,
                            metrics,
                            buttonH,
                            gen5,
                            Gen5Word.FIGHT,
                            enabled && moves.isNotEmpty() && (actionable || inputState == 3),
                            false,
                            edge,
                        ) { window = BattleButtonsWindow.MOVES }
                    }
                    Box(keyAt(1)) {
                        // POKéMON is live only at the action prompt, when switching is allowed and
                        // the party has more than one member.
                        ActionButton(
                            tr("POK\u00e9MON"),
                            16 * u,
                            { PixelArt(PixelIcons.pokeBall, POKE_BALL, Modifier.size(u * 16)) },
                            MonGreen,
                            MonGreenDark,
                            metrics,
                            buttonH,
                            gen5,
                            Gen5Word.POKEMON,
                            enabled && actionable && input != null && input.canSwitch && snapshot.party.size > 1,
                            false,
                            edge,
                        ) { window = BattleButtonsWindow.PARTY }
                    }
                    Box(keyAt(2)) {
                        // RUN sends action 3 straight to input, only in wild battles. Unlike the
                        // other keys, it leaves framed at its default of true.
                        ActionButton(
                            tr("RUN"),
                            16 * u,
                            { PixelArt(RUN_ICON, RUN_COLORS, Modifier.size(u * 16)) },
                            RunBlue,
                            RunBlueDark,
                            metrics,
                            buttonH,
                            gen5,
                            Gen5Word.RUN,
                            enabled && actionable && wild,
                            edge = edge,
                        ) { input?.selectAction(3) }
                    }
                }
                // UNDO is offered only at the action prompt with turns left to undo. It is at
                // least UNDO_KEY units tall, or 45% of a key's height if that is larger. In a
                // column it sits below the third key; in a row it sits under the third key.
                if ((input?.undoTurns ?: 0) > 0 && actionable) {
                    val undoH = maxOf(UNDO_KEY * u, 0.45f * buttonH)
                    val undoX = if (row == null) 2 * u else (keyW + gap) * 2
                    val undoY = if (row == null) (buttonH + gap) * 3 else buttonH + gap
                    val undoLeft = lane.left + undoX.toPx()
                    val undoTop = lane.top + undoY.toPx()
                    // UNDO appears only where it fits above the bottom inset, clear of obstacles.
                    if (undoKeyClear(
                            Rect(undoLeft, undoTop, undoLeft + keyW.toPx(), undoTop + undoH.toPx()),
                            heightPx - bottom.toPx(),
                            obstacles,
                        )
                    ) {
                        // Uses the same slide translation as the key box, so UNDO moves in step
                        // with the keys.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(x, undoY + y)
                                .size(w, undoH)
                                .graphicsLayer { translationX = slide * (size.width + widthPx - lane.right) }
                        ) {
                            Box(Modifier.offset(x = undoX).size(keyW, undoH)) {
                                ActionButton(
                                    tr("UNDO"),
                                    16 * u,
                                    { PixelArt(PixelIcons.arrowBack, UNDO_ICON, Modifier.size(u * 16)) },
                                    UndoFace,
                                    UndoFrame,
                                    metrics,
                                    undoH,
                                    gen5,
                                    Gen5Word.CANCEL,
                                    enabled,
                                    false,
                                    edge,
                                ) { input?.undoTurn() }
                            }
                        }
                    }
                }
            }

            // This one lambda is shared by the scrim tap, the back handler and both lists, so any
            // of them returns to the keys.
            val closeWindow = { window = null }
            if (movesSlide > 0f) {
                val gen1 = gen1Buttons
                // Only a single battle, with one combatant per side, passes a foe, a player and a
                // turn order to the list; gen1 grids never get a turn order.
                val single = snapshot.battlePlayer.size == 1 && snapshot.battleOpponent.size == 1
                val foe = if (single) snapshot.battleOpponent.getOrNull(0) else null
                val order = if (!gen1 && single) {
                    infoTurnOrder(snapshot.battlePlayer, snapshot.battleOpponent, cheats)
                } else null
                // The turn-order row makes the list taller.
                val listH = if (gen1) MOVE_GRID_H.toFloat() else (if (order != null) 23.9f else 0f) + 190.6f
                // Gen1 grids pass an edge of 0, so they get no extra shift to the right.
                BattleList(
                    movesSlide,
                    window == BattleButtonsWindow.MOVES,
                    top,
                    closeWindow,
                    MOVE_LIST_W,
                    listH,
                    if (gen1) 0 else EDGE,
                ) { unit ->
                    if (gen1) {
                        MoveGrid(
                            moves,
                            input,
                            busy,
                            cheats,
                            Modifier.width(unit * MOVE_LIST_W).height(unit * MOVE_GRID_H),
                            closeWindow,
                            true,
                        )
                    } else {
                        BattleMoveList(
                            moves,
                            input,
                            busy,
                            cheats,
                            unit * MOVE_LIST_W,
                            unit * MOVE_ROW,
                            unit * MOVE_GAP,
                            unit * EDGE,
                            closeWindow,
                            gen5 = gen5,
                            player = if (single) player else null,
                            foe = foe,
                            order = order,
                            cursor = cursor,
                        )
                    }
                }
            }
            if (partySlide > 0f) {
                // The row count is at least 1, so an empty party still gets a list one row tall.
                // Its height is rows plus gaps plus 23.8 fixed units.
                val count = snapshot.party.size.coerceAtLeast(1)
                BattleList(
                    partySlide,
                    window == BattleButtonsWindow.PARTY,
                    top,
                    closeWindow,
                    PARTY_LIST_W,
                    count * PARTY_ROW + count * PARTY_GAP + 23.8f,
                ) { unit ->
                    BattlePartyList(
                        snapshot.party,
                        snapshot.battleOpponent.getOrNull(0),
                        snapshot.battlePlayer,
                        input,
                        busy,
                        cheats,
                        unit * PARTY_LIST_W,
                        unit * PARTY_ROW,
                        unit * PARTY_GAP,
                        unit,
                        unit * EDGE,
                        closeWindow,
                        gen5 = gen5,
                        cursor = cursor,
                        single = snapshot.battlePlayer.size == 1 && snapshot.battleOpponent.size == 1,
                    )
                }
            }
        }
    }
}

/** Key column width for [room] beside the picture, or null when there is too little room. */
fun battleButtonsColumnWidth(room: Dp, unit: Dp, allowPictureOverlap: Boolean): Dp? {
    // Example at unit 3 dp: 100 dp of room, below 120, gives null unless overlap is allowed. 150
    // dp is raised to 192, and 300 dp is capped at 228. With overlap allowed, even tiny room gets
    // the minimum width.
    if (room < MIN_ROOM * unit && !allowPictureOverlap) return null
    return room.coerceIn(MIN_WIDTH * unit, unit * MAX_WIDTH)
}

@Composable
private fun ActionButton(
    label: String,
    iconSize: Dp,
    icon: @Composable () -> Unit,
    face: Color,
    frame: Color,
    metrics: GbaTextMetrics,
    height: Dp,
    gen5: Boolean,
    word: Gen5Word,
    enabled: Boolean,
    framed: Boolean = true,
    edge: Dp = 0.dp,
    onClick: () -> Unit,
) {
    val unit = metrics.u
    // The Gen5 path ignores face, frame and metrics, and passes WORD_ROOM so that key can apply
    // its own icon rule.
    if (gen5) {
        Gen5ActionButton(word, label, iconSize, icon, unit, height, WORD_ROOM, enabled, framed, edge, onClick = onClick)
        return
    }
    // The end padding adds edge, so the content stays clear of the part of the key that can run
    // past the right side.
    PlatinumButton(
        face,
        frame,
        Modifier.fillMaxWidth().height(height),
        enabled,
        framed = framed,
        contentPadding = PaddingValues(3 * unit, 2 * unit, 3 * unit + edge, 2 * unit),
        onClick = onClick,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is drawn only when the key is tall enough for it and the label.
            if (height >= WORD_ROOM * unit + iconSize) icon()
            FittedGbaText(
                label,
                ButtonContent,
                if (ButtonContent == Color.White) ButtonShadow else Color.Transparent,
                metrics,
            )
        }
    }
}

@Composable
private fun BattleList(
    progress: Float,
    open: Boolean,
    top: Dp,
    onClose: () -> Unit,
    widthUnits: Int,
    heightUnits: Float,
    edge: Int = EDGE,
    content: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current
    // The back handler exists only while the list is open, so back closes the list before anything
    // else handles it.
    if (open) CompanionBackHandler(onBack = onClose)
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000).copy(alpha = progress * 0.4f))
            .then(
                if (open) Modifier.soundClickable(remember { MutableInteractionSource() }, null, onClick = onClose)
                else Modifier
            )
    ) {
        val topPx = with(density) { top.toPx() }
        // Whole-pixel scale that fits the list's height, capped at 55% of the width.
        val scale = with(density) {
            // Example: 2000 px tall, top 100, 6 dp at 18 px and a height of 190.6 units gives
            // 9.87. A width of 1080 × 0.55 over 196 units gives 3.03. floor picks 3. The scale
            // never drops below 1, even if the list then overflows.
            floor(min((maxHeight.toPx() - topPx - 6.dp.toPx()) / heightUnits, maxWidth.toPx() * 0.55f / widthUnits))
                .toInt()
                .coerceAtLeast(1)
        }
        // The list is composed under this replacement density, so its unit and dp sizes follow the
        // whole-pixel scale. The density is rebuilt only when the scale or the font scale changes.
        val listDensity = remember(scale, density.fontScale) { Density(scale * 16f / 20f, density.fontScale) }
        // Swallows taps on the panel so they don't reach the closing scrim.
        val blocker = Modifier.clickable(remember { MutableInteractionSource() }, null, open) {}
        CompositionLocalProvider(LocalDensity provides listDensity) {
            val unit = rememberGbaTextMetrics(1f).u
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = with(listDensity) { topPx.toDp() })
                    .offset(x = edge * unit)
                    .graphicsLayer { translationX = (1f - progress) * size.width }
                    .then(blocker)
            ) {
                content(unit)
            }
        }
    }
}
