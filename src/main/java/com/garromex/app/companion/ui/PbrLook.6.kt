package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView

// Opens the move list when the active mon has moves, otherwise sends action 0 straight to the input.
internal fun battleFightPressed(view: MonView?, input: BattleInput?, state: MutableState<Boolean>) {
    // A null view or null moves also takes the else branch.
    if (!view?.moves.isNullOrEmpty()) {
        setControlsOpen(state, true)
    } else {
        input?.selectAction(0)
    }
}

@Composable internal fun battleTextLarge(s: String, density: Density, f: Float) {
    PbrText(s, battleScaled(density, f, 34f), letterSpacing = .06f)
}

internal fun battleSelectPressed(selectable: Boolean, input: BattleInput?, state: MutableState<Boolean>) {
    if (selectable) {
        setControlsSelected(state, true)
    } else {
        input?.selectAction(2)
    }
}

@Composable internal fun battleTextMedium(s: String, density: Density, f: Float) {
    PbrText(s, battleScaled(density, f, 28f), letterSpacing = .04f)
}

@Composable internal fun battleTextMediumAlt(s: String, density: Density, f: Float) {
    PbrText(s, battleScaled(density, f, 28f), letterSpacing = .04f)
}

// Polls the input's menu cursor once per frame while an input is present.
@Composable private fun rememberPbrCursor(input: BattleInput?): Int {
    // Keyed on input so a new input starts from its own cursor. -1 stands for no input.
    var value by remember(input) { mutableStateOf(input?.menuCursor ?: -1) }
    // The loop never ends on its own, because input is a fixed capture. It stops only when a new
    // input restarts the effect or the composable leaves composition. Each pass waits one frame
    // before reading the cursor. With a null input the effect returns at once.
    LaunchedEffect(input) { while (input != null) { withFrameMillis {}; value = input.menuCursor } }
    return value
}

@Composable private fun PbrMoveCard(
    view: MoveView?, index: Int, scale: Float, tactile: Boolean, showVs: Boolean,
    selected: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // A move with 0 pp stays disabled even when tactile, and so does an empty slot.
    PbrButton(modifier, scale, tactile && view != null && view.pp > 0, onClick, selected,
        label = view?.name ?: "-") {
        if (view == null) { PbrText("-", moveScaled(density, scale, 22f)); return@PbrButton }
        Box(Modifier.fillMaxSize().padding(
            start = moveScaled(density, scale, 6f), top = moveScaled(density, scale, 5f),
            end = moveScaled(density, scale, 8f), bottom = moveScaled(density, scale, 5f),
        ), Alignment.TopStart) {
            PbrText(view.name, moveScaled(density, scale, 21f), Modifier.align(Alignment.TopStart))
            PbrTypeTag(view.type, scale,
                Modifier.align(Alignment.CenterEnd).padding(top = moveScaled(density, scale, 6f)))
            PbrText(
                if (view.maxPp > 0) "${view.pp}/${view.maxPp}" else view.pp.toString(),
                moveScaled(density, scale, 18f),
                Modifier.align(Alignment.BottomEnd),
                color = if (view.pp == 0) Color(0xFFFF8A7A) else Color.White,
            )
            if (showVs) {
                // Only the first vs entry gets a chip. An empty list shows none.
                val vs = view.vs.firstOrNull()
                if (vs != null) {
                    MultiplierChip(vs.label, vs.pct, Modifier.align(Alignment.BottomStart)
                        .padding(bottom = moveScaled(density, scale, 2f)), with(density) { (13f * scale).toSp() })
                }
            }
        }
    }
}
