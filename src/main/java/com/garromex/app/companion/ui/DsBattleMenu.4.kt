package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MoveView

private val B2_BAND = Color(0xFF0C3851)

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
            Grid_942rkJo(look, state.moveCursor, pad, cell) { i, disabled ->
                val mv = moves.getOrNull(i)
                // While locked, every move is disabled, even one the state allows.
                val enabled = state.moveEnabled(i) && !locked
                // The cursor moves to the tapped cell before picking, so the highlight follows the
                // tap.
                val pick = { state.moveCursor = i; state.pickMove(i) }
                when (look) {
                    DsLook.PLATINUM -> PtMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    DsLook.UNOVA -> UnovaMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    DsLook.UNOVA2 -> B2MoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                    else -> DsMoveCard(mv, enabled, icon, Modifier.fillMaxSize(), pick)
                }
            }
        }
        // The back button fills the row height at 0.72 width per unit of height; the move grid's
        // weight gives it all remaining width.
        val backModifier = Modifier
            .fillMaxHeight()
            .aspectRatio(0.72f)
        when (look) {
            // The back button is disabled by the same lock as the moves.
            DsLook.PLATINUM -> PtBackButton(!locked, icon, backModifier) { state.back() }
            DsLook.UNOVA -> UnovaBackButton(!locked, icon, backModifier) { state.back() }
            DsLook.UNOVA2 -> B2BackButton(!locked, icon, backModifier) { state.back() }
            else -> DsBackButton(!locked, icon, backModifier) { state.back() }
        }
    }
}
