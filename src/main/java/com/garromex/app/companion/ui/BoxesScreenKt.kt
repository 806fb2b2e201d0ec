package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.i18n.tr

@Composable
fun BoxDepositPicker(boxes: BoxesView, selectedPartyMon: MonView?, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    OptionSelector(
        title = tr("Deposit {0} in which BOX?", selectedPartyMon?.shownName ?: ""),
        options = boxes.boxes.indices.toList(),
        selected = boxes.currentBox,
        labelOf = remember(boxes) { { i: Int -> val b = boxes.boxes[i]; "${b.name}   ${b.count}/${b.mons.size}" } },
        metrics = rememberGbaTextMetrics(),
        onPick = onPick,
        onDismiss = onDismiss,
        hintOf = remember(boxes) {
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
            while (!skipped.value && elapsed.value < 1950L) {
                val frame = withFrameMillis { it }
                elapsed.value = frame - start
            }
        }
    }
    // Once skipped, t is pinned at 1950, so the backdrop is fully dark and the next tap reaches
    // onDone instead of skipping again.
    val t = fixedElapsed ?: if (skipped.value) 1950L else elapsed.value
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
    if (t < 1750L) {
        // Before 1750 ms a tap only jumps to the end of the animation.
        setSkipped(skipped, true)
    } else doneCb.value()
}
