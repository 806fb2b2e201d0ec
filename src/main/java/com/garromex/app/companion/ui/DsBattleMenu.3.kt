package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.i18n.tr

/** B2 message text shadow, #FF82AABE. */
private val B2_TEXT_SHADOW = Color(0xFF82AABE)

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
    val density = LocalDensity.current
    // The state outlives recompositions, so its callbacks are reassigned in the SideEffect each
    // time to capture the latest locked, input, moves and canRun.
    val menuState = remember { DsBattleMenuState() }
    var awaiting by remember { mutableStateOf(false) }
    // Lets the position callback reach the newest onMenuBounds without rebuilding the modifier.
    val currentOnMenuBounds by rememberUpdatedState(onMenuBounds)

    // Keep the menu state in step with the game's mode and route picks to the input.
    SideEffect {
        if (moveFor == null) {
            menuState.moveFor = null
        }
        // openMoves runs only on the change into mode 2, not on every recomposition while the move
        // list is open.
        if (menuState.mode != mode) {
            if (mode == 2) {
                menuState.openMoves(moveFor, moves.size)
            }
            menuState.mode = mode
        }
        // Action 3 (run) is only offered when running is allowed.
        menuState.actionEnabled = { it != 3 || canRun }
        // A missing slot or a move at 0 PP cannot be picked.
        menuState.moveEnabled = {
            val move = moves.getOrNull(it)
            move != null && move.pp > 0
        }
        // While locked, picks and back are dropped and never reach the input.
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
        menuState.xy = isN3ds(view.game)
    }

    BoxWithConstraints(modifier) {
        val boxWidth = with(density) { maxWidth.toPx() }
        // One DS pixel in window pixels, from the DS screen's 192-pixel height: a 576-pixel-tall
        // screenRect gives ds = 3, so a bandTop of 150 lands 450 pixels below the screen top.
        val ds = screenRect.height / 192f
        val bandTop = screenRect.top + look.bandTop * ds
        val bottom = screenRect.bottom
        val textTop = screenRect.top + look.textTop * ds
        val pad = with(density) { (3 * uiScale).dp.toPx() }
        // 46% of the screen width, but never more than half the box: a 1000-pixel screen in an
        // 1800-pixel box gives 460, and in an 800-pixel box gives 400.
        val listWidth = (screenRect.width * 0.46f).coerceAtMost(boxWidth / 2)
        val right = boxWidth - pad
        val split = right - listWidth
        // On B2W2 with the move list, or when the list starts far enough right, the band is
        // drawn only beside the screen and the message is left out.
        val cutBand = look == DsLook.UNOVA2 && (mode == 2 || split >= screenRect.left + screenRect.width * 0.62f)
        // With fullBleed the gaps span the whole box, so a cut band draws nothing at all.
        val gapStart = if (fullBleed) 0f else screenRect.left
        val gapEnd = if (!fullBleed) screenRect.right else boxWidth

        Box(
            Modifier
                .offset(y = with(density) { bandTop.toDp() })
                .size(maxWidth, with(density) { (bottom - bandTop).toDp() })
                .drawBehind {
                    if (!cutBand) {
                        drawBand(look, ds)
                    } else {
                        // A gap at the left edge leaves nothing to draw on that side.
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
            // Only tracked panels report, and only when reportBounds is set.
            val boundsModifier = if (tracked && reportBounds) {
                Modifier.onGloballyPositioned { currentOnMenuBounds(it.boundsInWindow()) }
            } else {
                Modifier
            }
            Box(
                Modifier
                    .offset(with(density) { left.toDp() }, with(density) { top.toDp() })
                    .size(with(density) { (right - left).toDp() }, with(density) { (bottom - top - trim).toDp() })
                    .then(boundsModifier),
            ) {
                content()
            }
        }

        if (mode == 1) {
            if (!cutBand) {
                // The message runs from 2 DS pixels in to pad short of the action list.
                Area(textTop, bottom, ds, 2 * ds, split - pad) {
                    when (look) {
                        DsLook.PLATINUM -> PtMessageWindow(tr("What will {0} do?", pokemonName), ds)
                        DsLook.UNOVA -> UnovaMessage(tr("What will {0} do?", pokemonName), ds)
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
            Area(textTop, bottom, ds, split, right, tracked = true) {
                DsActionList(look, menuState, uiScale, textScale, compact, metrics)
            }
        } else {
            Area(textTop, bottom, ds, pad, right, tracked = true) {
                DsMoveList(uiScale, cutBand, look, compact, ds, menuState, textScale, moves)
            }
        }
    }
}
