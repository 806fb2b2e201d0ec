/*
 * Draws a DS-style battle menu over a screen rectangle in Compose: a coloured band across the
 * lower screen, a "What will {0} do?" prompt, and a 2×2 grid of action buttons or move cards with
 * a back button, each styled per DsLook (PLATINUM, UNOVA, UNOVA2, or a default look). The first
 * DsBattleMenu maps the snapshot's battleInputState to an input mode and keeps a DsBattleMenuState
 * in step through side effects. It then hands rendering to renderBox, or to XyBattleCorner for the
 * XY look. The second DsBattleMenu places band and panels in window pixels, wires the state's pick
 * and back callbacks to BattleInput, and reports panel bounds. The draw helpers work in whole
 * source pixels scaled by a px, u or ds factor, painting inset rectangles from the outside in so
 * each later layer covers part of the one before it.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.i18n.tk
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.SnapshotView
import kotlinx.coroutines.delay
import kotlin.math.cos
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.i18n.tr
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.padding
import kotlin.math.round
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import androidx.compose.ui.unit.Density
import kotlin.math.min
import kotlin.math.sqrt
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import com.garromex.app.companion.data.typeLabel

// PLATINUM battle menu colours.
private val PT_BAND = Color(0xFF000000)
private val PT_OUTLINE = Color(0xFF303030)
private val PT_EDGE = Color(0xFF000000)
private val PT_WHITE = Color(0xFFFBFBFB)
private val PT_LABEL = Color(0xFFFBFBFB)
private val PT_CURSOR = Color(0xFFFB0000)
private val PT_FRAME = Color(0xFF283028)
private val PT_BROWN = Color(0xFF927159)
private val PT_BROWN_LIGHT = Color(0xFFB2A292)
private val PT_BROWN_PALE = Color(0xFFDBD3CB)
private val PT_CARD = Color(0xFFF3EBAA)
private val PT_CARD_EDGE = Color(0xFFE3D369)
private val PT_CARD_TEXT = Color(0xFF383830)
private val PT_CARD_SHADOW = Color(0xFFCBC38A)

// UNOVA battle menu colours.
private val UNOVA_BAND_TOP = Color(0xFF0C3C34)
private val UNOVA_BAND = Color(0xFF08302C)
private val UNOVA_LINE = Color(0xFF4D201C)
private val UNOVA_LINE_SHADOW = Color(0xFF24201C)
private val UNOVA_TEXT = Color(0xFFFBFBFB)
private val UNOVA_TEXT_SHADOW = Color(0xFF75A29E)
private val UNOVA_SHADE = Color(0xFF717171)
private val UNOVA_RIM = Color(0xFFFBFBFB)
private val UNOVA_RIM_EDGE = Color(0xFF9A9A9A)
private val UNOVA_FACE = Color(0xFF383838)
private val UNOVA_DOT = Color(0xFF414141)
private val UNOVA_FACE_LOW = Color(0xFF303030)
private val UNOVA_FACE_LOWER = Color(0xFF282828)
private val UNOVA_FACE_LOWEST = Color(0xFF202020)
/**
 * One label colour per action index, in the same order as ACTIONS; the UNOVA action buttons use it
 * as the text fill, with UNOVA_LABEL_OUTLINE as its shadow.
 */
private val UNOVA_ACTIONS = listOf(Color(0xFFCB0038), Color(0xFFFBB228), Color(0xFF51CB28), Color(0xFF28BAF3))
private val UNOVA_LABEL_OUTLINE = Color(0xFF000000)
private val UNOVA_NAME_SHADOW = Color(0xFF717171)
private val UNOVA_CARD_OUTLINE = Color(0xFF000000)
private val UNOVA_CURSOR = Color(0xFFFB0092)
private val UNOVA_CURSOR_RIM = Color(0xFFFBFBFB)
private val UNOVA_ARROW = Color(0xFF28BAF3)
private val UNOVA_ARROW_EDGE = Color(0xFF202020)

// UNOVA2 battle menu colours.
private val B2_BAND = Color(0xFF0C3851)
private val B2_BAND_MID = Color(0xFF184155)
private val B2_LINE_DARK = Color(0xFF083855)
private val B2_LINE = Color(0xFF305D7D)
private val B2_LINE_LOW = Color(0xFF285165)
private val B2_LINE_LIGHT = Color(0xFF41697D)
private val B2_TEXT_SHADOW = Color(0xFF82AABE)
private val B2_OUTLINE = Color(0xFF202020)
private val B2_FACE = Color(0xFF282828)
private val B2_STRIPE = Color(0xFF383838)
// Face and edge colour per action button.
private val B2_ACTIONS = listOf(
    Color(0xFFFB2018) to Color(0xFF921818),
    Color(0xFFFBCB28) to Color(0xFF927108),
    Color(0xFF71DB30) to Color(0xFF207108),
    Color(0xFF20A2FB) to Color(0xFF005992))
private val B2_ARROW = Color(0xFFEBF3FB)
private val B2_CURSOR = listOf(Color(0xFFF3F3F3), Color(0xFFEB7192), Color(0xFFC31028), Color(0xFFF3F3F3))

/**
 * Timing (milliseconds) and offset (pixels) values for the menu's hold after input, its leave
 * state and the cursor pulse.
 */
private const val HOLD_MS = 300L
private const val LEAVE_MS = 1000L
private const val PULSE_MS = 420
private const val PULSE_PX = 2

// Pixel mask of the back button's arrow; '#' marks an inked pixel.
val BACK_ARROW = listOf(
    "...............####", "...............####", "...............####",
    "...............####", "...............####", "...............####",
    "....##.........####", "....###........####", "...####........####",
    "..#####........####", ".##################", "###################",
    "##################.", ".################..", "..#####............",
    "...####............", "....###............", ".....##............")
/**
 * Index order here is the action index used everywhere else: 0 FIGHT, 1 BAG, 2 the party entry, 3
 * RUN. DsActionButton reads the key from here for every look and tr translates it at draw time.
 * Each DsButtonColors supplies the top and bottom face colours that drawDsButton splits the button
 * into.
 */
private val ACTIONS = listOf(
    tk("FIGHT") to DsButtonColors(Color(0xFFEB3838), Color(0xFF8A4141)),
    tk("BAG") to DsButtonColors(Color(0xFFE39A28), Color(0xFF8A6938)),
    tk("POKéMON") to DsButtonColors(Color(0xFF59B228), Color(0xFF517141)),
    tk("RUN") to DsButtonColors(Color(0xFF2892CB), Color(0xFF415971)))

/**
 * One palette per action index, in the same order as ACTIONS. drawPtButton reads its face, dark,
 * mid, light and lit colours, and the label uses shadow. PtBackButton borrows entry 3, so this
 * list must keep at least four entries.
 */
private val PT_ACTIONS = listOf(
    PtButtonColors(
        Color(0xFFEB3838), Color(0xFF8A4141), Color(0xFFAA4141),
        Color(0xFFC34141), Color(0xFFFB9AAA),
        Color(0xFF592020)),
    PtButtonColors(
        Color(0xFFE39A28), Color(0xFF8A6938), Color(0xFFAA7930),
        Color(0xFFCB8A28), Color(0xFFFBEB8A),
        Color(0xFF614100)),
    PtButtonColors(
        Color(0xFF59B228), Color(0xFF517141), Color(0xFF498230),
        Color(0xFF499228), Color(0xFFB2EB8A),
        Color(0xFF204918)),
    PtButtonColors(
        Color(0xFF2892CB), Color(0xFF415971), Color(0xFF38698A),
        Color(0xFF3079AA), Color(0xFFB2E3FB),
        Color(0xFF102059)))
/**
 * Colours for the default (non-PLATINUM, non-UNOVA) look: button outline, rim and label, the
 * bracket cursor, the move card layers and the blue back button.
 */
private val OUTLINE = Color(0xFF414141)
private val RIM = Color(0xFFFBFBFB)
private val LABEL = Color(0xFFFBF3E3)
private val CURSOR = Color(0xFFE83020)
private val CARD_FILL = Color(0xFFFBFBFB)
private val CARD_TEXT = Color(0xFF383838)
private val CARD_TEXT_SHADOW = Color(0xFF8A8A8A)
private val CARD_NAME = Color(0xFF797979)
private val CARD_NAME_SHADOW = Color(0xFFE3E3E3)
private val CARD_OUTLINE = Color(0xFF303030)
private val CARD_RIM = Color(0xFFFBFBFB)
private val CARD_TAN = Color(0xFFCBBAA2)
private val CARD_TAN_LINE = Color(0xFFE3DBC3)
private val BACK_OUTLINE = Color(0xFF414141)
private val BACK_RIM = Color(0xFFFBF3E3)
private val BACK_EDGE = Color(0xFF1869B2)
private val BACK_LIGHT = Color(0xFF49AAFB)
private val BACK_MID = Color(0xFF3892E3)
private val BACK_LOW = Color(0xFF2882CB)
private val BAND = Color(0xFF202020)
/**
 * Message-window palette: the gold pair is used by default and the silver pair when
 * DsMessageWindow is called with silver = true, which happens for the SOULSILVER look.
 */
private val MSG_OUTLINE = Color(0xFF494141)
private val MSG_GOLD = Color(0xFFFBDB69)
private val MSG_GOLD_DARK = Color(0xFFEBA238)
private val MSG_SILVER = Color(0xFFDBEBFB)
private val MSG_SILVER_DARK = Color(0xFFAABADB)
private val MSG_SLATE = Color(0xFF616169)
private val MSG_FILL = Color(0xFFFBFBFB)
private val MSG_TEXT = Color(0xFF515159)
private val MSG_SHADOW = Color(0xFFA2A2AA)

/**
 * Shared sizing factors: text scales relative to the DS unit, the back button's width-to-height
 * ratio, the move list's share of the screen width, and how far across the screen the message may
 * reach.
 */
private const val TEXT_SCALE = 1.30f
private const val MSG_TEXT_TOP = 5
private const val SMALL_SCALE = 0.50f
private const val NAME_SCALE = 0.75f
private const val BACK_ASPECT = 0.72f
private const val BUTTONS_WIDTH = 0.46f
private const val GAME_MESSAGE_END = 0.62f

private fun DrawScope.drawBand(look: DsLook, ds: Float) = when (look) {
    DsLook.PLATINUM -> drawRect(color = PT_BAND)
    DsLook.UNOVA -> {
        drawRect(color = UNOVA_BAND_TOP)
        drawRect(color = UNOVA_BAND, topLeft = Offset(0f, size.height * 0.35f),
            size = Size(size.width, size.height * 0.65f))
        // Border lines along the band's top and bottom edges.
        drawBandRow(look, ds, 147, UNOVA_LINE)
        drawBandRow(look, ds, 148, UNOVA_LINE_SHADOW)
        drawBandRow(look, ds, 187, UNOVA_LINE_SHADOW)
        drawBandRow(look, ds, 188, UNOVA_LINE)
    }
    DsLook.UNOVA2 -> {
        drawRect(color = B2_BAND)
        drawRect(color = B2_BAND_MID, topLeft = Offset(0f, size.height * 0.30f),
            size = Size(size.width, size.height * 0.40f))
        // Border lines along the band's top and bottom edges.
        drawBandRowAlt(look, ds, 147, B2_LINE_DARK)
        drawBandRowAlt(look, ds, 148, B2_LINE)
        drawBandRowAlt(look, ds, 187, B2_LINE_LOW)
        drawBandRowAlt(look, ds, 188, B2_LINE_LIGHT)
    }
    else -> drawRect(color = BAND)
}

// Fills one full-width row of screen line n, scaled by ds, relative to the band's top.
private fun DrawScope.drawBandRow(look: DsLook, ds: Float, n: Int, c: Color) =
    drawRect(color = c, topLeft = Offset(0f, (n - look.bandTop) * ds),
        size = Size(size.width, ds))

/**
 * Places rows exactly as drawBandRow does: a full-width strip ds tall at screen line n, measured
 * from the look's bandTop. The UNOVA2 border rows are drawn through it.
 */
private fun DrawScope.drawBandRowAlt(look: DsLook, ds: Float, n: Int, c: Color) =
    drawRect(color = c, topLeft = Offset(0f, (n - look.bandTop) * ds),
        size = Size(size.width, ds))

/**
 * Entry point driven by a snapshot. Steps: derive inputMode from visibility and battleInputState;
 * pick the active player battler and its up to four moves; reconcile the shared DsBattleMenuState
 * in a SideEffect; keep the last mode briefly so the box winds down instead of vanishing; then
 * draw. For the XY look it draws the corner, and for every other look it draws renderBox inside a
 * full-size BoxWithConstraints. The cursor rect goes out through onRect, and null is sent whenever
 * the corner is hidden or the composable leaves.
 */
@Composable
fun DsBattleMenu(
    snapshot: SnapshotView,
    state: DsBattleMenuState,
    input: BattleInput?,
    rect: Rect?,
    visible: Boolean,
    interactive: Boolean = true,
    compact: Boolean = false,
    revealMoves: Boolean = true,
    onRect: (Rect?) -> Unit = {},
) {
    // Read the live callback so a recomposition that replaces it can't leave a stale lambda.
    val currentOnRect = rememberUpdatedState(onRect)
    // Clear the reported cursor rect once this composable leaves composition.
    DisposableEffect(Unit) {
        // rememberUpdatedState means onDispose calls the newest onRect, not the lambda captured at
        // first composition.
        onDispose { currentOnRect.value(null) }
    }

    val battleInputState = snapshot.battleInputState
    val busy = rememberBattleInputBusy(input)

    // inputMode is 0 unless the menu is visible, interactive, and has both a rect and an input.
    // When all four hold, battleInputState 2 maps to 1 (action grid) and 3 maps to 2 (move grid);
    // every other state gives 0. Example: visible, rect set, state 3, so mode 2.
    val inputMode = if (!visible || !interactive || rect == null || input == null) {
        0
    } else when (battleInputState) {
            2 -> 1
            3 -> 2
            else -> 0
        }
    // Takes battlePlayer[1] when battleActiveBattler is 2 and battlePlayer[0] otherwise. If that
    // index is missing, getOrElse falls back to index 0, and getOrNull yields null on an empty
    // list. Example: active battler 2 with a one-entry list resolves to entry 0.
    val mon = snapshot.battlePlayer.getOrElse(if (snapshot.battleActiveBattler == 2) 1 else 0) {
        snapshot.battlePlayer.getOrNull(0)
    }
    // At most four moves are kept. When revealMoves is false, each move is copied with an empty
    // effects list, so the cards have no entries to show for it.
    val list = (mon?.moves ?: emptyList()).take(4).map { if (revealMoves) it else it.copy(effects = emptyList()) }
    // The display name comes from the first party member whose species, level and hp all equal the
    // battler's, using its shownName. If none matches it uses the battler's own name, and with no
    // battler it is an empty string.
    val s = mon?.let { m ->
        snapshot.party.find { it.species == m.species && it.level == m.level && it.hp == m.hp }?.shownName ?: m.name
    } ?: ""
    val empty = snapshot.enemyParty.isEmpty()
    var leaving by remember { mutableStateOf(false) }
    // The battle identity is the battler's species and personality. It is null outside battle or
    // without a battler, and the SideEffect below resets the menu state whenever it changes.
    val pair = if (!snapshot.inBattle || mon == null) null else mon.species to mon.personality
    // Once leaving becomes true it is cleared after 1000 ms. If leaving changes before then, the
    // effect restarts and the pending delay is cancelled.
    LaunchedEffect(leaving) {
        if (leaving) {
            delay(1000L)
            leaving = false
        }
    }
    // Runs after every successful composition, in this order. With no identity, the stored key is
    // cleared and the state reset. On a new identity, the key is stored, leaving is cleared and
    // the state reset. Otherwise, when there is no input mode and battleInputState is neither 4
    // nor 5, the selection is dropped and the menu re-armed.
    SideEffect {
        if (pair == null) {
            battleIdentityKey = null
            state.reset()
        } else if (pair != battleIdentityKey) {
            battleIdentityKey = pair
            leaving = false
            state.reset()
        } else if (inputMode == 0 && snapshot.battleInputState != 4 && snapshot.battleInputState != 5) {
            // Outside of input and animation, drop the held selection and re-arm the menu.
            state.sel = 0
            // With an empty enemy party, ask is held at 0. Otherwise ask becomes 1 only if it was
            // 0, and in that case att, cat and mode are zeroed as well. A later pass leaves ask as
            // it is.
            if (empty) {
                state.ask = 0
            } else if (state.ask == 0) {
                state.ask = 1
                state.att = 0
                state.cat = 0
                state.mode = 0
            }
            // The fight and bag locks are released only when input is not busy and
            // battleInputState is neither 1 nor 2.
            if (!busy && snapshot.battleInputState != 1 && snapshot.battleInputState != 2) {
                state.fightLock = 0
                state.bagLock = 0
            }
        }
    }
    // Hold the last selection's box one beat after input ends so it spins out rather than popping.
    var holdLast by remember { mutableIntStateOf(0) }
    // States 4 and 5 count as holding, the same two states the re-arm branch above skips.
    val holding = battleInputState == 4 || battleInputState == 5
    // When a mode arrives, holdLast copies it at once. When the mode drops to 0 and holding is
    // false, holdLast clears after 300 ms, or at once while leaving. Example: mode 2→0 with
    // holding false, so holdLast stays 2 for 300 ms. If the mode returns within that window, the
    // effect restarts and the pending clear is cancelled. While holding stays true, holdLast keeps
    // its value.
    LaunchedEffect(inputMode, holding) {
        if (inputMode != 0) {
            holdLast = inputMode
        } else if (!holding) {
            if (!leaving) delay(300L)
            holdLast = 0
        }
    }
    // Precedence: leaving hides everything, then a live mode wins, then a hidden menu or missing
    // rect hides it; only after that does the held mode show.
    val selected = when {
        leaving -> 0
        inputMode != 0 -> inputMode
        !visible || rect == null -> 0
        else -> holdLast
    }
    // The corner counts as shown only while input is live and not leaving. A box kept alive by
    // holdLast alone is drawn without its rect being reported.
    val cornerShown = inputMode != 0 && !leaving && selected != 0 && rect != null

    // Drop the reported rect whenever the corner isn't shown.
    SideEffect {
        // Runs every composition, so the host's rect is cleared on the same frame the corner stops
        // showing.
        if (!cornerShown) currentOnRect.value(null)
    }
    // Nothing is drawn past this point without a selection and a rect. The DisposableEffect above
    // is still registered, so leaving composition later still clears the rect.
    if (selected == 0 || rect == null) return
    // enabled is true while rememberBattleInputBusy reports busy or no input mode is active. It is
    // passed on as the enabled flag to both XyBattleCorner and renderBox.
    val enabled = busy || inputMode == 0
    val look = DsLook.of(snapshot.game)
    val density = LocalDensity.current
    // Two metric sets: metrics at a 1.3 text scale for the menu text, and the u unit of the
    // default metrics, which renderBox receives as uValue.
    val metrics = rememberGbaTextMetrics(1.3f)
    val uValue = rememberGbaTextMetrics().u
    val cursorPulse = rememberDsCursorPulse()

    // The XY look reports no rect and draws nothing while holding or non-interactive, so the
    // corner only appears during live, interactive input.
    if (look == DsLook.XY) {
        if (holding || !interactive) {
            SideEffect {
                currentOnRect.value(null)
            }
            return
        }
        val iconAsset = mon?.iconAsset
        // amount eases the phase through half a cosine: phase 0 gives 0, phase 0.5 gives 0.5, and
        // phase 1 gives 1, so the pulse slows at both ends.
        val pulse = rememberLoopPhase(420, 6, true)
        val phase = pulse.value
        val amount = (1f - cos(phase * Math.PI.toFloat())) * 0.5f
        // The positioned modifier is built on every pass but passed on only when cornerShown.
        // Otherwise a bare Modifier goes in and no bounds are reported.
        Modifier.onGloballyPositioned { coordinates ->
            currentOnRect.value(coordinates.boundsInWindow())
        }.let {
            XyBattleCorner(state, rect, selected, enabled, list, iconAsset, amount, revealMoves, if (cornerShown) it else Modifier)
        }
        return
    }
    // The remaining looks draw through renderBox, which receives the layout values computed above
    // along with the state, pulse and move list.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        renderBox(density, rect, look, selected, compact, uValue, s, metrics, cornerShown, currentOnRect, state, cursorPulse, enabled, list)
    }
}


/**
 * The DS battle menu panel: the band across the bottom of the screen, the
 * "What will {0} do?" message and the action or move list, with picks routed to [input].
 */
@Composable
fun DsBattleMenu(
    view: SnapshotView,
    input: BattleInput?,
    look: DsLook,
    metrics: GbaTextMetrics,
    mode: Int,
    moves: List<MoveView>,
    moveFor: Pair<Int, Int>?,
    pokemonName: String,
    screenRect: Rect,
    uiScale: Float,
    textScale: Float,
    compact: Boolean,
    canRun: Boolean,
    locked: Boolean,
    fullBleed: Boolean,
    reportBounds: Boolean,
    onMenuBounds: (Rect) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Second entry point, driven by an explicit mode (1 shows actions, anything else shows moves)
    // and an already measured screenRect. It keeps its own DsBattleMenuState across
    // recompositions.
    val density = LocalDensity.current
    val menuState = remember { DsBattleMenuState() }
    // Set to true when RUN or a move is picked.
    var awaiting by remember { mutableStateOf(false) }
    // Delegated through rememberUpdatedState so the onGloballyPositioned lambdas in Area always
    // call the newest onMenuBounds.
    val currentOnMenuBounds by rememberUpdatedState(onMenuBounds)

    // Keep the menu state in step with the game's mode and route picks to the input.
    SideEffect {
        // The SideEffect reassigns every callback after each composition, so they capture the
        // current locked, canRun, moves and input values rather than the values from the first
        // pass.
        if (moveFor == null) {
            menuState.moveFor = null
        }
        // openMoves is called only when the mode changes to 2, and the new mode is stored
        // afterwards, so the move list opens once per transition. It receives moveFor and the move
        // count.
        if (menuState.mode != mode) {
            if (mode == 2) {
                menuState.openMoves(moveFor, moves.size)
            }
            menuState.mode = mode
        }
        // Action 3 (run) is only offered when running is allowed.
        menuState.actionEnabled = { it != 3 || canRun }
        // A move index is pickable only if a move exists there and it has PP left. Example: with
        // three moves, index 3 has no move and is disabled; a move at 0 PP is disabled too.
        menuState.moveEnabled = {
            val move = moves.getOrNull(it)
            move != null && move.pp > 0
        }
        // Picks and back presses are dropped while locked. With a null input they do nothing,
        // apart from the awaiting flag, which is still set.
        menuState.pickAction = { action ->
            if (!locked) {
                if (action == 3) {
                    awaiting = true
                }
                input?.selectAction(action)
            }
        }
        menuState.pickMove = { move ->
            if (!locked) {
                awaiting = true
                input?.selectMove(move)
            }
        }
        menuState.back = {
            if (!locked) {
                input?.back()
            }
        }
        // Marks the state as XY when the game is an N3DS title, according to isN3ds.
        menuState.xy = view.game.isN3ds
    }

    BoxWithConstraints(modifier) {
        // Layout is computed in window pixels. ds is one screen line: the screen is treated as 192
        // lines tall, so a 576-pixel-high screen gives ds = 3. The band top and text top are the
        // look's line numbers scaled by ds.
        val boxWidth = with(density) { maxWidth.toPx() }
        val ds = screenRect.height / 192f
        val bandTop = screenRect.top + look.bandTop * ds
        val bottom = screenRect.bottom
        val textTop = screenRect.top + look.textTop * ds
        // pad is 3 dp times uiScale, converted to pixels. It is the outer margin at the box's
        // right edge and the gap between the message and the list.
        val pad = with(density) { (3 * uiScale).dp.toPx() }
        // The list takes 46% of the screen width, but never more than half the box. Example:
        // screen 768 wide, box 1000 gives min(353.28, 500) = 353.28, so split = 1000 − pad −
        // 353.28.
        val listWidth = (screenRect.width * 0.46f).coerceAtMost(boxWidth / 2)
        val right = boxWidth - pad
        val split = right - listWidth
        // On B2W2 with the move list, or when the list starts far enough right, the band is
        // drawn only beside the screen and the message is left out.
        val cutBand = look == DsLook.UNOVA2 && (mode == 2 || split >= screenRect.left + screenRect.width * 0.62f)
        // A cut band is painted only outside [gapStart, gapEnd]. With fullBleed the gap runs from
        // 0 to the full width, so a cut band paints nothing. Otherwise it paints on either side of
        // the screen rect.
        val gapStart = if (fullBleed) 0f else screenRect.left
        val gapEnd = if (!fullBleed) screenRect.right else boxWidth

        // The band Box starts at bandTop, spans the full width, and reaches down to the screen's
        // bottom edge.
        Box(
            Modifier
                .offset(y = with(density) { bandTop.toDp() })
                .size(maxWidth, with(density) { (bottom - bandTop).toDp() })
                .drawBehind {
                    if (!cutBand) {
                        drawBand(look, ds)
                    } else {
                        // Each clipped pass runs only if its side has width, so no zero-width clip
                        // is drawn.
                        if (gapStart > 0f) {
                            clipRect(0f, 0f, gapStart, size.height) {
                                drawBand(look, ds)
                            }
                        }
                        if (gapEnd < size.width) {
                            clipRect(gapEnd, 0f, size.width, size.height) {
                                drawBand(look, ds)
                            }
                        }
                    }
                }
                // Swallow taps on the band.
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = {}),
        )

        // A panel placed in window pixels; tracked panels report their bounds.
        @Composable
        fun Area(
            top: Float,
            bottom: Float,
            trim: Float,
            left: Float,
            right: Float,
            tracked: Boolean = false,
            content: @Composable () -> Unit,
        ) {
            // Bounds are reported only for tracked panels and only when reportBounds is set.
            // Untracked panels get a plain Modifier.
            val boundsModifier = if (tracked && reportBounds) {
                Modifier.onGloballyPositioned { currentOnMenuBounds(it.boundsInWindow()) }
            } else {
                Modifier
            }
            // top, bottom, left and right are window pixels turned into an offset and size. trim
            // shortens the height, and each caller passes ds, so the panel stops one screen line
            // above bottom.
            Box(
                Modifier
                    .offset(with(density) { left.toDp() }, with(density) { top.toDp() })
                    .size(with(density) { (right - left).toDp() }, with(density) { (bottom - top - trim).toDp() })
                    .then(boundsModifier),
            ) {
                content()
            }
        }

        // Mode 1 shows the message and the action grid. Any other mode, 0 included, shows the move
        // list across the full width.
        if (mode == 1) {
            if (!cutBand) {
                // The message runs from 2 ds in from the box's left edge to one pad before the
                // list. It is left out when the band is cut.
                Area(textTop, bottom, ds, 2 * ds, split - pad) {
                    when (look) {
                        DsLook.PLATINUM -> PtMessageWindow(tr("What will {0} do?", pokemonName), ds)
                        DsLook.UNOVA -> UnovaMessage(tr("What will {0} do?", pokemonName), ds)
                        // UNOVA2 reuses the UNOVA message with its own shadow colour. Every
                        // remaining look uses the framed DsMessageWindow, in silver for
                        // SOULSILVER.
                        DsLook.UNOVA2 -> UnovaMessage(tr("What will {0} do?", pokemonName), ds, B2_TEXT_SHADOW)
                        else -> DsMessageWindow(
                            tr("What will {0} do?", pokemonName),
                            metrics,
                            ds,
                            look == DsLook.SOULSILVER,
                        )
                    }
                }
            }
            // Only the list panels are tracked, so the reported bounds are those of the action or
            // move list, not the message.
            Area(textTop, bottom, ds, split, right, tracked = true) {
                DsActionList(look, menuState, uiScale, textScale, compact, metrics)
            }
        } else {
            // The move list starts one pad from the left and ends one pad from the right edge, so
            // it spans almost the whole box width.
            Area(textTop, bottom, ds, pad, right, tracked = true) {
                DsMoveList(uiScale, cutBand, look, compact, ds, menuState, textScale, moves)
            }
        }
    }
}


/**
 * The when block has only an else branch, so every look renders DsActionButton_WH_ejsw. A button
 * counts as enabled when the state's actionEnabled allows its index and the grid is not locked. A
 * click moves actionCursor to that index before pickAction runs.
 */
@Composable
private fun actionGrid(
    look: DsLook, state: DsBattleMenuState,
    cell: Float, icon: Float, locked: Boolean, metrics: GbaTextMetrics,
) {
        Grid_942rkJo(look, state.actionCursor, cell, icon) { i, disabled ->
        val enabled = state.actionEnabled(i) && !locked
        when (look) {
            else -> DsActionButton_WH_ejsw(
                look, i, enabled, metrics, cell, Modifier.fillMaxSize(),
            ) {
                state.actionCursor = i; state.pickAction(i)
            }
        }
    }
}

/**
 * Lays the move grid and the back button side by side. The grid takes the leftover width, and the
 * back button fills the height at a 0.72 width-to-height ratio, so its width follows the panel's
 * height.
 */
@Composable
private fun moveSection(
    moves: List<MoveView>,
    state: DsBattleMenuState,
    pad: Float, cell: Float, icon: Float, locked: Boolean,
    b2Band: Boolean, look: DsLook,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(3 * pad.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(if (b2Band) Modifier.background(B2_BAND) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // For each of the four cells, a missing move passes null to the card, which draws it
            // faded and not clickable. A pick first moves moveCursor to that index and then calls
            // pickMove.
            Grid_942rkJo(look, state.moveCursor, pad, cell) { i, disabled ->
                val mv = moves.getOrNull(i)
                val enabled = state.moveEnabled(i) && !locked
                val pick = { state.moveCursor = i; state.pickMove(i) }
                when (look) {
                    DsLook.PLATINUM -> PtMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    DsLook.UNOVA -> UnovaMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    DsLook.UNOVA2 -> B2MoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    else -> DsMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                }
            }
        }
        // Every look's back button shares this modifier. It is enabled whenever the grid is not
        // locked, independent of which moves are available.
        val backModifier = Modifier
            .fillMaxHeight()
            .aspectRatio(0.72f)
        when (look) {
            DsLook.PLATINUM -> PtBackButton(!locked, icon, backModifier) { state.back() }
            DsLook.UNOVA -> UnovaBackButton(!locked, icon, backModifier) { state.back() }
            DsLook.UNOVA2 -> B2BackButton(!locked, icon, backModifier) { state.back() }
            else -> DsBackButton(!locked, icon, backModifier) { state.back() }
        }
    }
}


/**
 * The DS message window: a dark rounded outline, a gold (or silver) border,
 * an inner slate rule and a light fill, with the text inset inside it.
 */
@Composable
private fun DsMessageWindow(
    text: String,
    metrics: GbaTextMetrics,
    u: Float,
    silver: Boolean = false,
) {
    // Layers from the outside in, u pixels per unit. Dark border inset 2. Light border inset 2 at
    // top and left and 3 at right and bottom, leaving one dark unit showing along the right and
    // bottom. Slate inset 3. White fill inset 8 on the sides, 4 at top and 5 at bottom. Example: u
    // = 2 in a 200×80 box puts the fill at (16, 8), sized 168×62.
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                val w = size.width
                val h = size.height
                drawPixelRoundRect(MSG_OUTLINE, rectWidth = 2 * u, cornerRadius = u)
                // Inset by `inset` pixels at the top/left and by `endInset` at the right/bottom.
                fun rect(color: Color, inset: Float, endInset: Float = inset) {
                    drawRect(
                        color = color,
                        topLeft = Offset(inset * u, inset * u),
                        size = Size(
                            width = w - (inset + endInset) * u,
                            height = h - (inset + endInset) * u,
                        ),
                    )
                }
                rect(if (silver) MSG_SILVER_DARK else MSG_GOLD_DARK, 2f)
                rect(if (silver) MSG_SILVER else MSG_GOLD, 2f, 3f)
                rect(MSG_SLATE, 3f)
                drawRect(
                    color = MSG_FILL,
                    topLeft = Offset(8 * u, 4 * u),
                    size = Size(w - 16 * u, h - 9 * u),
                )
            }
            .padding(
                start = with(LocalDensity.current) { (14 * u).toDp() },
                end = with(LocalDensity.current) { (10 * u).toDp() },
                top = with(LocalDensity.current) { (5 * u).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Dark ink with a drop shadow, at most two lines.
        GbaText(text, MSG_TEXT, MSG_SHADOW, dsTextMetrics(u), maxLines = 2)
    }
}

/**
 * Text metrics for the DS menus: the tracking comes from the screen density,
 * the font size from [u] times [scale], rounded to whole pixels.
 */
@Composable
fun dsTextMetrics(u: Float, scale: Float = 1f): GbaTextMetrics {
    // The tracking is 20 dp in pixels divided by 16 and rounded, at least 2. Example: density 3
    // gives 60 / 16 = 3.75, so 4. The font scale is u × scale rounded to a whole number, at least
    // 1. Example: u = 3 at scale 0.5 gives round(1.5) = 2, so the font is 32 px with a 40 px line
    // height. The result is cached per density, u and scale.
    val density = LocalDensity.current
    return remember(density, u, scale) {
        with(density) {
            val trackPx = round(20.dp.toPx() / 16f).toInt().coerceAtLeast(2)
            val fontScale = round(u * scale).toInt().coerceAtLeast(1).toFloat()
            val fontPx = 16f * fontScale
            GbaTextMetrics(trackPx, trackPx.toDp(), fontPx.toSp(), fontScale, fontPx.toDp(), (fontPx * 1.25f).toDp())
        }
    }
}

/** Cursor pulse offset: steps from 0 up to [frames] and back down again. */
@Composable
fun rememberDsCursorPulse(frames: Int = 2): Float {
    // Each step lasts 420 / (frames + 1) ms, using integer division. The step count is taken
    // modulo 2 × (frames + 1) and folded. With frames = 2, raw values 0–5 map to 0, 1, 2, 2, 1, 0,
    // so the peak is held for two steps.
    val period = frames + 1
    val raw = (rememberSteps(420 / period).value % (period * 2)).toInt()
    return if (raw > frames) (frames * 2 + 1 - raw).toFloat() else raw.toFloat()
}



/**
 * The cells form a 2×2 grid indexed r × 2 + c: 0 top-left, 1 top-right, 2 bottom-left, 3
 * bottom-right. px doubles as dp for the gaps. Each cell picks its look's cursor modifier, and a
 * cell is marked selected when its index equals sel.
 */
@Composable
private fun Grid(look: DsLook, sel: Int, px: Float, pulse: Float, cell: @Composable (Int, Boolean) -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy((3 * px).dp)) {
        for (r in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy((3 * px).dp)) {
                for (c in 0 until 2) {
                    val i = r * 2 + c
                    val on = i == sel
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            // The selected cell is drawn above its neighbours.
                            .zIndex(if (on) 1f else 0f)
                            .then(when (look) {
                                DsLook.PLATINUM -> Modifier.ptCursor(on, px.dp, pulse)
                                DsLook.UNOVA    -> Modifier.unovaCursor(on, px.dp, pulse)
                                DsLook.UNOVA2   -> Modifier.b2Cursor(on, px.dp, pulse)
                                else -> Modifier.cursorCorners(on, px, pulse)
                            })
                    ) { cell(i, on) }
                }
            }
        }
    }
}

// Corner brackets around the selected cell.
private fun Modifier.cursorCorners(on: Boolean, px: Float, pulse: Float) = if (!on) this else drawWithContent {
    drawContent()
    drawHgCursor(px.dp.toPx(), pulse, thick = 3, arm = 9)
}

// Draws four L-shaped corner brackets, each outlined with a rim, at the given
// thickness/length; insideOf >= 0 pulls the brackets inward by that many units,
// otherwise they sit outside the edges of the drawing area.
fun DrawScope.drawHgCursor(px: Float, pulse: Float, thick: Int = 4, arm: Int = 10, insideOf: Int = -1) {
    // Outside mode keeps the brackets (1 + pulse) units beyond each edge. Example: pulse 2, px 3
    // gives a gap of 9. With insideOf ≥ 0 the gap is (pulse − insideOf − 1) units, negative for
    // small pulses, which pulls the corners inside. Example: insideOf 4, pulse 0, px 3 gives −15.
    val gap = if (insideOf >= 0) (pulse - insideOf) * px - px else (1f + pulse) * px
    val th = thick * px
    val arm = arm * px

    val w = size.width; val h = size.height
    val corners = listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
    for ((sx, sy) in corners) {
        // sx and sy choose whether a corner anchors to the left or right edge and to the top or
        // bottom. Each arm then extends from that anchor back toward the box.
        val cx = if (sx < 0) -gap else w + gap
        val cy = if (sy < 0) -gap else h + gap
        // Arm A: horizontal, extending away from the corner
        val a = Rect(if (sx < 0) cx else cx - arm, if (sy < 0) cy else cy - th,
                     if (sx < 0) cx + arm else cx, if (sy < 0) cy + th else cy)
        // Arm B: vertical, extending away from the corner
        val b = Rect(if (sx < 0) cx else cx - th, if (sy < 0) cy else cy - arm,
                     if (sx < 0) cx + th else cx, if (sy < 0) cy + arm else cy)
        // Both arms get their rims before either gets its fill. Drawn in one pass, arm B's rim
        // would cover arm A's fill where the two arms meet.
        for (arm in listOf(a, b)) {
            val t = 1f * px
            drawRect(RIM, Offset(arm.left - t, arm.top - t), Size(arm.width + 2 * t, arm.height + 2 * t))
        }
        for (arm in listOf(a, b)) drawRect(CURSOR, arm.topLeft, arm.size)
    }
}



// Action button styled per DS look; disabled buttons are faded and not clickable.
@Composable
private fun DsActionButton(
    look: DsLook, idx: Int, enabled: Boolean, m: GbaTextMetrics, px: Dp, modifier: Modifier, onClick: () -> Unit,
) {
    // idx indexes ACTIONS and the per-look palettes, so it must be 0–3. Every look fades disabled
    // buttons to 45% alpha and turns off their click. PLATINUM pads labels 5 units from the sides,
    // the others 4. UNOVA2 uses the face colour of each pair for the label and the edge colour for
    // its shadow.
    val key = ACTIONS[idx].first
    when (look) {
        DsLook.PLATINUM -> {
            val c = PT_ACTIONS[idx]
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { drawPtButton(c, px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 5 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { FittedGbaText(tr(key), PT_LABEL, c.shadow, m) }
        }
        DsLook.UNOVA -> {
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { drawUnovaPlate(px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 4 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { FittedGbaText(tr(key), UNOVA_ACTIONS[idx], UNOVA_LABEL_OUTLINE, m) }
        }
        DsLook.UNOVA2 -> {
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { val c = B2_ACTIONS[idx]; drawB2Plate(c.first, c.second, px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 4 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { val c = B2_ACTIONS[idx]; FittedGbaText(tr(key), c.first, c.second, m) }
        }
        else -> DsButton(key, ACTIONS[idx].second, enabled, m, px, modifier, onClick)
    }
}


@Composable
private fun DsButton(
    text: String,
    colors: DsButtonColors,
    enabled: Boolean,
    metrics: GbaTextMetrics,
    px: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The default-look action button. The click has no ripple, and the label is translated, then
    // fitted in the light label colour with the dark outline as its shadow.
    Box(
        modifier = modifier.alpha(if (enabled) 1f else 0.45f)
            .drawBehind { drawDsButton(colors.top, colors.bottom, px.toPx()) }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 4 * px),
        contentAlignment = Alignment.Center,
    ) {
        FittedGbaText(tr(text), LABEL, OUTLINE, metrics)
    }
}

// Outline, rim, then the inner face: upper half in the top colour, lower half in the bottom colour.
private fun DrawScope.drawDsButton(top: Color, bottom: Color, px: Float) {
    // Layers: outline over the full area with radius 5, rim inset 2 with radius 4, then the whole
    // face inset 3 in the bottom colour. The upper half is then covered in the top colour.
    drawPixelRoundRect(OUTLINE, radius = 5 * px, pixel = px)
    drawPixelRoundRect(
        RIM, Offset(2 * px, 2 * px), Size(size.width - 4 * px, size.height - 4 * px), 4 * px, px,
    )
    drawPixelRoundRect(
        bottom, Offset(3 * px, 3 * px), Size(size.width - 6 * px, size.height - 6 * px), 3 * px, px,
    )
    // half is the face's half height, rounded down to whole units. Example: h = 40, px = 3 gives
    // floor(34 / 2 / 3) = 5, so half = 15. The rounded top block covers y 3–27, and the square
    // bottom block repaints y 18–37. That hides the top block's lower rounded corners and leaves a
    // straight split at y = 18.
    val half = floor((size.height - 6 * px) / 2f / px) * px
    drawPixelRoundRect(
        top, Offset(3 * px, 3 * px), Size(size.width - 6 * px, half + 3 * px), 3 * px, px,
    )
    drawRect(
        bottom, Offset(3 * px, half + 3 * px), Size(size.width - 6 * px, size.height - 6 * px - half),
    )
}


@Composable
private fun DsMoveCard(
    view: MoveView?,
    enabled: Boolean,
    textScale: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Moves with no listed type colour fall back to grey. px is the text scale floored to whole
    // pixels, at least 1, so every layer lands on whole pixels.
    val typeColor = view?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)
    // Whole-pixel scale used for all card geometry.
    val px = floor(textScale).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .alpha(if (view != null && enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                // top is the row where the lower panel starts, 56% of the card height in whole
                // units. It matches the 0.56 weight of the name row in MoveCardText.
                val top = floor(h / px * 0.56f)
                // Layers are drawn outermost first: outline, rim, a darkened type-colour border,
                // the type colour, a darker lower half from row top, a lightened edge, then the
                // white fill. Each layer leaves a strip of the one before it showing.
                drawCardLayer(this, px, w, h, CARD_OUTLINE, 0f, 0f, 0f, 0f, 3f)
                drawCardLayer(this, px, w, h, CARD_RIM, 1f, 1f, 1f, 1f, 2f)
                drawCardLayer(
                    this, px, w, h, lerp(typeColor, Color.Black, 0.55f), 2f, 1f, 2f, 1f, 1f,
                )
                drawCardLayer(this, px, w, h, typeColor, 3f, 1f, 3f, 1f)
                drawRect(
                    lerp(typeColor, Color.Black, 0.3f),
                    Offset(3 * px, top * px),
                    Size(w - 3 * px * 2, h - top * px - px),
                )
                drawCardLayer(this, px, w, h, lerp(typeColor, Color.White, 0.45f), 7f, 2f, 7f, 2f)
                drawCardLayer(this, px, w, h, CARD_FILL, 8f, 3f, 7f, 2f)
                // The tan lower panel starts with a one-unit light line at row top, and the fill
                // below it stops 3 units above the bottom edge.
                drawRect(
                    CARD_TAN_LINE, Offset(8 * px, top * px), Size(w - 15 * px, px),
                )
                drawRect(
                    CARD_TAN,
                    Offset(8 * px, (top + 1) * px),
                    Size(w - 15 * px, h - (top + 3) * px),
                )
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = view != null && enabled,
                onClick = onClick,
            )
            .padding(
                start = moveCardDp(density, px, 9f),
                end = moveCardDp(density, px, 8f),
                top = moveCardDp(density, px, 3f),
                bottom = moveCardDp(density, px, 2f),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        view?.let { MoveCardText(it, textScale, px, CARD_NAME, CARD_NAME_SHADOW, CARD_TEXT, CARD_TEXT_SHADOW) }
    }
}




/** Scales [value] by [basePx] and converts the result to dp. */
private fun Density.dsMoveCardDp(value: Float, basePx: Float): Dp =
    (basePx * value).toDp()


// --- Move card internals -------------------------------------------------------------------

/** One filled pixel-rect (rounded when [notch] > 0), inset into the card by the given margins. */
private fun DrawScope.moveCardBox(
    u: Float, wPx: Float, hPx: Float, color: Color,
    x: Float, y: Float, mR: Float, mB: Float, notch: Float = 0f,
) {
    // Insets are in units of u, and the far margins come off the width and height. Example: u = 2,
    // wPx = 100, x = 3, mR = 3 gives left 6 and width 88. A notch above 0 gives rounded corners
    // with radius notch × u.
    val left = x * u
    val top = y * u
    val width = wPx - (x + mR) * u
    val height = hPx - (y + mB) * u
    if (notch > 0f) {
        drawPixelRoundRect(color, Offset(left, top), Size(width, height), notch * u, u)
    } else {
        drawRect(color, Offset(left, top), Size(width, height))
    }
}

// --- Back button -----------------------------------------------------------------------------

@Composable
private fun DsBackButton(
    enabled: Boolean,
    px: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // px is floored to whole units, at least 1. The outline, rim and blue edge step inward with
    // radii 4, 3 and 2. Inside the edge, the top half is light, followed by a 2-unit mid band and
    // a 2-unit low band, and the remaining rows show the edge colour. Example: h = 60, u = 2 gives
    // light from y 8 to 30, mid 30–34, low 34–38, and the edge colour from 38 down to 54.
    val u = floor(px).coerceAtLeast(1f)
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                // Outline, rim and edge frames.
                drawPixelRoundRect(color = BACK_OUTLINE, radius = 4 * u, px = u)
                drawPixelRoundRect(BACK_RIM, Offset(2 * u, 2 * u), Size(w - 4 * u, h - 4 * u), 3 * u, u)
                drawPixelRoundRect(BACK_EDGE, Offset(3 * u, 3 * u), Size(w - 6 * u, h - 6 * u), 2 * u, u)
                // Upper light half, then a mid and a low band below it.
                val top = floor((h - 8 * u) / u / 2f) * u
                val innerW = w - 8 * u
                drawRect(BACK_LIGHT, Offset(4 * u, 4 * u), Size(innerW, top))
                val bandY = 4 * u + top
                drawRect(BACK_MID, Offset(4 * u, bandY), Size(innerW, 2 * u))
                drawRect(BACK_LOW, Offset(4 * u, bandY + 2 * u), Size(innerW, 2 * u))
                // Arrow glyph, centred and snapped to the pixel grid.
                val target = min(w, h) * 0.5f
                val cols = BACK_ARROW[0].length
                val cell = floor(target / cols / u).coerceAtLeast(1f) * u
                val arrowW = cols * cell
                val arrowH = BACK_ARROW.size * cell
                val ax = floor((w - arrowW) / 2f / u) * u
                val ay = floor((h - arrowH) / 2f / u) * u
                BACK_ARROW.forEachIndexed { row, line ->
                    line.forEachIndexed { col, ch ->
                        if (ch == '#') {
                            drawRect(BACK_RIM, Offset(col * cell + ax, row * cell + ay), Size(cell, cell))
                        }
                    }
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

/** Draws corner brackets around the content when [on]. */
private fun Modifier.ptCursor(
    on: Boolean, px: Dp, restingGap: Float,
): Modifier = if (!on) this else drawWithContent {
    // Draws L-shaped brackets with no rim. Each has a 2-unit-thick bar 8 units long along the
    // horizontal and vertical, placed (restingGap + 1) units outside its corner. Example: pulse 1,
    // u = 3 gives a reach of 6.
    drawContent()
    val u = px.toPx()
    val reach = (restingGap + 1f) * u
    val blip = 2 * u
    val span = 8 * u
    val ins: List<Pair<Float, Float>> = listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
    for ((sx, sy) in ins) {
        val ox = if (sx < 0f) -reach else size.width + reach
        val oy = if (sy < 0f) -reach else size.height + reach
        drawRect(
            PT_CURSOR,
            Offset(if (sx < 0f) ox else ox - span, if (sy < 0f) oy else oy - blip),
            Size(span, blip),
        )
        val bx = if (sx < 0f) ox else ox - blip
        val by = if (sy < 0f) oy else oy - span
        drawRect(PT_CURSOR, Offset(bx, by), Size(blip, span))
    }
}

/** Draws rounded corner arcs around the content when [on]. */
private fun Modifier.unovaCursor(
    on: Boolean, px: Dp, gap: Float,
): Modifier = if (!on) this else drawWithContent {
    // Draws pixel arcs of radius 9 around the selected cell, offset outward by the pulse.
    drawContent()
    drawUnovaCursor(px.toPx(), gap, r = 9)
}

fun DrawScope.drawUnovaCursor(
    px: Float, pulse: Float, box: Size = size, r: Int = 13,
) {
    // For each corner it draws a quarter ring of unit cells whose arc centre sits r + 1 units
    // inward from the anchor. Cells between r and r + 1 units away are drawn in the white rim
    // colour, cells between r − 3 and r in the cursor band, and the rest are skipped. Example: r =
    // 9, cell (0, 9) gives d ≈ 9.51, so rim; cell (2, 9) gives d ≈ 7.52, so band. Right and bottom
    // corners mirror through the −(i + 1) offsets.
    val reach = (pulse + 1f) * px
    for ((sx, sy) in listOf(
        -1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f,
    )) {
        val ox = if (sx < 0f) -reach else box.width + reach
        val oy = if (sy < 0f) -reach else box.height + reach
        for (i in 0..r) for (j in 0..r) {
            val dx = (r - i) + 0.5f
            val dy = (r - j) + 0.5f
            val d = sqrt(dx * dx + dy * dy)
            if (d > r + 1) continue
            val c = when {
                d > r -> UNOVA_CURSOR_RIM // outer rim
                d > r - 3 -> UNOVA_CURSOR // inner band
                else -> continue
            }
            drawRect(
                c,
                Offset(
                    if (sx < 0f) ox + i * px else ox - (i + 1) * px,
                    if (sy < 0f) oy + j * px else oy - (j + 1) * px,
                ),
                Size(px, px),
            )
        }
    }
}

// --- DS pixel frame ------------------------------------------------------------------------



private fun DrawScope.drawPtButton(c: PtButtonColors, px: Float) {
    val w = size.width
    val h = size.height
    // Outline over the full area with radius 2, then a square black edge inset 2 and the face
    // inset 3.
    drawPixelRoundRect(color = PT_OUTLINE, radius = px * 2f, px = px)

    // Black edge inside the outline, then the face.
    drawRect(PT_EDGE, Offset(px * 2f, px * 2f), Size(w - px * 4f, h - px * 4f))
    val ix = px * 3f
    val iy = px * 3f
    val iw = w - px * 6f
    val ih = h - px * 6f
    drawRect(c.face, Offset(ix, iy), Size(iw, ih))
    // Five shading columns on the left and right sides.
    val oy = iy
    // Five columns are mirrored from each side edge: three dark, one mid and one light, from the
    // outside in. The top and bottom rows drawn afterwards paint over these columns, so the
    // highlights span the full face width.
    listOf(c.dark, c.dark, c.dark, c.mid, c.light).forEachIndexed { i, color ->
        drawRect(color, Offset(ix + i * px, oy), Size(px, ih))
        drawRect(color, Offset(ix + iw - (i + 1) * px, oy), Size(px, ih))
    }
    // Top highlight rows, then the mid lines at top and bottom.
    drawRect(PT_WHITE, Offset(ix, oy), Size(iw, px))
    drawRect(c.lit, Offset(ix, oy + px), Size(iw, px * 2f))
    drawRect(c.mid, Offset(ix, oy + px * 3f), Size(iw, px))
    drawRect(c.mid, Offset(ix, oy + ih - px), Size(iw, px))
}




/** Platinum bottom message strip: dark frame with brown bevels on the left and right. */
@Composable
private fun PtMessageWindow(message: String, s: Float) {
    // p is the scale floored to whole pixels, at least 1. Layers: white, the frame inset 1, then
    // white again inset 3. The left bevel is seven one-unit columns starting 3 units in.
    val p = floor(s).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                val w = size.width
                val h = size.height
                drawRect(PT_WHITE)
                drawRect(PT_FRAME, Offset(p, p), Size(w - 2 * p, h - 2 * p))
                val b = 3 * p
                // The right bevel mirrors the left. A 13-unit brown block ends 3 units from the
                // right edge, with one light column just inside it and two pale columns inside
                // that. Example: w = 200, p = 2 puts the brown at x 168–194.
                val rightX = w - b - 13 * p
                val innerH = h - 6 * p
                drawRect(PT_WHITE, Offset(b, b), Size(w - 6 * p, innerH))
                // Left bevel: one pixel-wide vertical strip per color.
                val left = listOf(PT_BROWN, PT_BROWN, PT_BROWN, PT_BROWN, PT_BROWN_LIGHT, PT_BROWN_PALE, PT_BROWN_PALE)
                for (i in left.indices) drawRect(left[i], Offset((3 + i) * p, b), Size(p, innerH))
                drawRect(PT_BROWN, Offset(rightX, b), Size(13 * p, innerH))
                drawRect(PT_BROWN_LIGHT, Offset(rightX - p, b), Size(p, innerH))
                drawRect(PT_BROWN_PALE, Offset(rightX - b, b), Size(2 * p, innerH))
            }
            .padding(
                start = with(density) { (14 * s).toDp() },
                top = with(density) { (5 * s).toDp() },
                end = with(density) { (20 * s).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        GbaText(
            text = message,
            color = MSG_TEXT,
            shadow = MSG_SHADOW,
            metrics = dsTextMetrics(s, 1f),
            maxLines = 2,
        )
    }
}

/** Platinum move card: type-colored plate around a pale card; dimmed and not clickable when empty or disabled. */
@Composable
private fun PtMoveCard(
    move: MoveView?,
    enabled: Boolean,
    s: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The plate is layered by inset in units of p: edge at 1, dark type colour at 2, mid at 4,
    // type colour at 5 (all 1 unit from top and bottom), then the yellow card edge at 7 and the
    // card at 8 (2 from top and bottom). The yellow shows only as one-unit columns on the left and
    // right.
    val fill = move?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)

    val p = floor(s).coerceAtLeast(1f)
    val density = LocalDensity.current
    fun d(px: Float): Dp = with(density) { (px * p).toDp() }

    // Plate: outer outline, black seam, darkened type-color bands, then the pale inner card.
    val finalModifier = modifier
        .alpha(if (move == null || !enabled) 0.45f else 1.0f)
        .drawBehind {
            val w = size.width
            val h = size.height
            drawPixelRoundRect(PT_OUTLINE, radius = 2 * p, pixelSize = p)
            fun box(c: Color, l: Float, t: Float, r: Float, b: Float) =
                drawRect(c, Offset(l * p, t * p), Size(w - (l + r) * p, h - (t + b) * p))
            box(PT_EDGE, 1f, 1f, 1f, 1f)
            box(lerp(fill, Color.Black, 0.45f), 2f, 1f, 2f, 1f)
            box(lerp(fill, Color.Black, 0.20f), 4f, 1f, 4f, 1f)
            box(fill, 5f, 1f, 5f, 1f)
            box(PT_CARD_EDGE, 7f, 2f, 7f, 2f)
            box(PT_CARD, 8f, 2f, 8f, 2f)
        }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled && move != null,
            onClick = onClick,
        )
        .padding(start = d(9f), top = d(3f), end = d(9f), bottom = d(2f))

    Box(finalModifier, contentAlignment = Alignment.TopStart) {
        if (move != null) {
            // The card's dark ink and pale shadow go to the name. The dark ink is also used as the
            // PP colour, and the transparent last argument becomes the PP shadow, so the PP text
            // has no visible shadow.
            MoveCardText(
                move,
                s,
                p,
                PT_CARD_TEXT,
                PT_CARD_SHADOW,
                PT_CARD_TEXT,
                Color.Transparent,
            )
        }
    }
}

// Draws one move card: its name, the verdict label against the foe,
// the type label in the type colour and the power points.
@Composable
private fun MoveCardText(view: MoveView, density: Float, scale: Float, textColor: androidx.compose.ui.graphics.Color, badgeInk: androidx.compose.ui.graphics.Color, badgeFill: androidx.compose.ui.graphics.Color, verdictInk: androidx.compose.ui.graphics.Color) {
    // density here is the float scale unit handed to dsTextMetrics, not screen density. The small
    // metrics at half scale serve the verdict badge, type chip and PP text. The name row takes 56%
    // of the height and the type/PP row 44%.
    val stroke = LocalDensity.current
    val typeColor = AppColors.typeColors[view.type] ?: Color(0xFF8A8A8A)
    val line = dsTextMetrics(density, 0.5f)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(Modifier.fillMaxWidth().weight(0.56f), contentAlignment = Alignment.Center) {
            // The name is fitted with three-quarter-scale metrics. Its height is unbounded and it
            // is shifted up one unit, so the text may spill above the row.
            FittedGbaText(
                view.name,
                textColor,
                badgeInk,
                dsTextMetrics(density, 0.75f),
                Modifier.wrapContentHeight(unbounded = true)
                    .offset(y = -stroke.moveCardTextDp(scale, 1f)),
                true
            )
            // Only the first entry of vs is shown, as a badge in the top-end corner, coloured by
            // verdictColor from its pct.
            view.vs.firstOrNull()?.let { derived ->
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .background(
                            verdictColor(derived.pct),
                            PixelRoundedShape(stroke.moveCardTextDp(scale, 1f))
                        )
                        .padding(horizontal = stroke.moveCardTextDp(scale, 1f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    GbaText(derived.label, Color.White, Color.Transparent, line)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().weight(0.44f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                Modifier
                    .background(typeColor, PixelRoundedShape(stroke.moveCardTextDp(scale, 1f)))
                    .drawBehind {
                        // A highlight band across the top of the type chip. Its height is scale
                        // raw pixels, not dp, so it is one whole source pixel.
                        drawRect(
                            androidx.compose.ui.graphics.lerp(typeColor, Color.White, 0.45f),
                            Offset.Zero,
                            Size(size.width, scale)
                        )
                    }
                    .padding(horizontal = stroke.moveCardTextDp(scale, 2f)),
                contentAlignment = Alignment.TopStart
            ) {
                GbaText(typeLabel(view.type), Color.White, androidx.compose.ui.graphics.lerp(typeColor, Color.Black, 0.45f), line)
            }
            Spacer(Modifier.weight(1f))
            // The PP text is pushed to the end of the row by the weighted Spacer.
            GbaText(tr("PP {0}", view.pp), badgeFill, verdictInk, line)
        }
    }
}


// Converts a count of screen pixels of the given size into Dp.
private fun Density.moveCardTextDp(scale: Float, units: Float): Dp = (units * scale).toDp()



/**
 * Pixel-art back button: the fourth action button's plate with an arrow on top.
 * Dimmed while disabled.
 */
@Composable
private fun PtBackButton(
    enabled: Boolean,
    px: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Draws the fourth action's plate with a white arrow over it. Since outlined is not set, the
    // shadow is a one-unit diagonal drop shadow in that palette's shadow colour.
    val s = floor(px).coerceAtLeast(1f)
    val overlay = if (enabled) 1f else 0.45f
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .alpha(overlay)
            .drawBehind {
                // Uses the palette of the fourth action button.
                drawPtButton(PT_ACTIONS[3], s)
                drawArrow(PT_WHITE, PT_ACTIONS[3].shadow, s)
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}

/**
 * Message text inside the Unova message box, inset from the top-start corner.
 */
@Composable
private fun UnovaMessage(
    text: String,
    px: Float,
    color: Color = UNOVA_TEXT_SHADOW,
) {
    // The text is inset 6 units from the left and 2 from the top, and its colour is fixed. Only
    // the shadow varies: the UNOVA default, or B2_TEXT_SHADOW for UNOVA2.
    val density = LocalDensity.current
    val innerPadX = 6f * px
    val innerPadY = 2f * px
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = with(density) { innerPadX.toDp() },
                top = with(density) { innerPadY.toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        GbaText(
            text = text,
            color = UNOVA_TEXT,
            shadow = color,
            metrics = dsTextMetrics(px, 1f),
            maxLines = 2,
        )
    }
}

/**
 * Pixel-art rounded plate that fills the whole draw area: a shade layer,
 * a light rim, a rim edge and the dotted face inside.
 */
private fun DrawScope.drawUnovaPlate(px: Float) {
    // Each layer moves inward while its corner radius shrinks: radius 4 over the full area, 3 at
    // inset 1, 2 at inset 3. Because the edge layer starts at inset 3, the light rim shows 2 units
    // wide around it.
    val w = size.width
    val h = size.height
    val r = px * 4f  // rounded corner = 4 source-px

    // ── outer shade over the full area ──
    drawPixelRoundRect(UNOVA_SHADE, radius = r, px = px)

    // ── rim (inset 1 source-px) ──
    drawPixelRoundRect(UNOVA_RIM, Offset(px, px), Size(w - 2 * px, h - 2 * px), r - px, px)

    // ── rim edge (inset 3 source-px) ──
    drawPixelRoundRect(UNOVA_RIM_EDGE, Offset(3 * px, 3 * px), Size(w - 6 * px, h - 6 * px), r - 2 * px, px)

    // ── face (inset 4 source-px) ──
    drawUnovaFace(Offset(4 * px, 4 * px), Size(w - 8 * px, h - 8 * px), px)
}

private fun DrawScope.drawUnovaFace(
    origin: Offset, faceSize: Size, px: Float,
) {
    val w = faceSize.width
    val h = faceSize.height
    drawPixelRoundRect(UNOVA_FACE, origin, faceSize, px, px)

    // Dot pattern inside the face: a 2×2 source-px dot every 5 columns /
    // every 5 rows, kept clear of the outermost source-px.
    val cols = (w / px).toInt()
    val rows = (h / px).toInt()
    val step = 5
    var ry = 1
    while (ry + 1 < rows - 1) {
        var rx = 1
        while (rx + 1 < cols - 1) {
            val cx = origin.x + rx * px
            val cy = origin.y + ry * px
            drawRect(UNOVA_DOT, Offset(cx, cy), Size(2f * px, 2f * px))
            rx += step
        }
        ry += step
    }

    // Three progressively darker bands at the bottom of the face, each an
    // eighth of the face height (at least 1 source-px).
    val floorH = (h / px / 8f).let { floor(it).coerceAtLeast(1f) } * px
    val floorColors = listOf(
        UNOVA_FACE_LOW,
        UNOVA_FACE_LOWER,
        UNOVA_FACE_LOWEST,
    )
    floorColors.forEachIndexed { idx, c ->
        drawRect(c, Offset(origin.x + px, origin.y + h - (3 - idx) * floorH), Size(w - 2 * px, floorH))
    }
}


/** One move card in the field panel: type-colored plate + pixel text. Greyed out
 *  and not clickable when there is no move or the card is disabled. */
@Composable
private fun UnovaMoveCard(
    view: MoveView?,
    enabled: Boolean,
    p: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Outline at radius 3, darker type colour inset 1 at radius 2, then a square type-colour fill
    // inset 2 horizontally and 1 vertically. This leaves dark one-unit columns at the sides,
    // before the dotted face is drawn inset 4 and 2.
    val bg = view?.let { AppColors.typeColors[it.type] } ?: Color(0xFF8A8A8A)
    val px = floor(p).coerceAtLeast(1f)
    val density = LocalDensity.current
    Box(
        modifier
            .alpha(if (view != null && enabled) 1f else 0.45f)
            .drawBehind {
                val w = size.width
                val h = size.height
                drawPixelRoundRect(UNOVA_CARD_OUTLINE, radius = 3 * px, px = px)
                val shade = lerp(bg, Color.Black, 0.5f)
                drawPixelRoundRect(shade, Offset(px, px), Size(w - 2 * px, h - 2 * px), 2 * px, px)
                drawRect(bg, Offset(2 * px, px), Size(w - 4 * px, h - 2 * px))
                drawUnovaFace(Offset(4 * px, 2 * px), Size(w - 8 * px, h - 4 * px), px)
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = view != null && enabled,
                onClick = onClick,
            )
            .padding(
                start = with(density) { (6f * px).toDp() },
                top = with(density) { (3f * px).toDp() },
                end = with(density) { (6f * px).toDp() },
                bottom = with(density) { (2f * px).toDp() },
            ),
    ) {
        view?.let {
            // Both p and its floored form are passed on. The name and PP text use the Unova text
            // colour with the grey shadow.
            MoveCardText(
                it, p, px,
                UNOVA_TEXT, UNOVA_NAME_SHADOW,
                UNOVA_TEXT, UNOVA_NAME_SHADOW,
            )
        }
    }
}

/** Pixel-art back-arrow button on the Unova plate. */
@Composable
private fun UnovaBackButton(
    enabled: Boolean,
    p: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Draws the full Unova plate, then the blue arrow with a one-unit dark outline on all four
    // sides.
    val px = floor(p).coerceAtLeast(1f)
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .drawBehind {
                drawUnovaPlate(px)
                drawArrow(UNOVA_ARROW, UNOVA_ARROW_EDGE, px, outlined = true)
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
    )
}


/** Draws BACK_ARROW centered and snapped to the d grid: first the shadow (a one-step outline
 *  when [outlined], otherwise a diagonal drop shadow), then the arrow itself. */
private fun DrawScope.drawArrow(color: Color, shadow: Color, d: Float, outlined: Boolean = false) {
    // unit is the largest whole multiple of d keeping the arrow within half the smaller side, at
    // least d. Example: w = h = 72, d = 3 gives unit 3, a 57×54 arrow, left 6 and top 9. Each
    // shadow offset redraws the whole mask, so the outlined form makes four passes before the
    // arrow.
    val w = size.width
    val h = size.height
    val target = min(w, h) * 0.5f
    val unit = floor(target / BACK_ARROW[0].length / d).coerceAtLeast(1f) * d
    val left = floor((w - BACK_ARROW[0].length * unit) / 2f / d) * d
    val top = floor((h - BACK_ARROW.size * unit) / 2f / d) * d
    val shadowOffsets = if (outlined) listOf(Offset(-d, 0f), Offset(d, 0f), Offset(0f, -d), Offset(0f, d))
    else listOf(Offset(d, d))
    for (o in shadowOffsets) {
        BACK_ARROW.forEachIndexed { row, line ->
            line.forEachIndexed { col, c ->
                if (c == '#') drawRect(shadow, Offset(left + col * unit + o.x, top + row * unit + o.y), Size(unit, unit))
            }
        }
    }
    BACK_ARROW.forEachIndexed { row, line ->
        line.forEachIndexed { col, c ->
            if (c == '#') drawRect(color, Offset(left + col * unit, top + row * unit), Size(unit, unit))
        }
    }
}

// ── B2W2 RENDERERS ───────────────────────────────────────────────────────────────


private fun DrawScope.drawB2Plate(color: Color, shade: Color, px: Float) {
    // Layers: outline at radius 4, the face colour inset 1 at radius 3, then square shade inset 3
    // and outline inset 4. This leaves a 2-unit coloured rim, a 1-unit shade line and a 1-unit
    // dark line before the striped face at inset 5.
    val w = size.width
    val h = size.height
    drawPixelRoundRect(B2_OUTLINE, radius = 4 * px, px = px)
    drawPixelRoundRect(color, Offset(px, px), Size(w - 2 * px, h - 2 * px), 3 * px, px)
    drawRect(shade, Offset(3 * px, 3 * px), Size(w - 6 * px, h - 6 * px))
    drawRect(B2_OUTLINE, Offset(4 * px, 4 * px), Size(w - 8 * px, h - 8 * px))
    drawB2Face(Offset(5 * px, 5 * px), Size(w - 10 * px, h - 10 * px), px)
}

private fun DrawScope.drawB2Face(o: Offset, s: Size, px: Float) {
    // The face is filled dark, then every third unit row from the top gets a lighter stripe.
    // Example: 10 rows gives stripes on rows 0, 3, 6 and 9.
    drawRect(B2_FACE, o, s)
    val rows = (s.height / px).toInt()
    var y = 0
    while (y < rows) {
        drawRect(B2_STRIPE, Offset(o.x, o.y + y * px), Size(s.width, px))
        y += 3
    }
}

