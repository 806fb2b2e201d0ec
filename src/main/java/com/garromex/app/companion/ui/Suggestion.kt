/*
 * Holds one suggested mon with its best move and the move, power and risk numbers; rank and out
 * are optional.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.SwitchRank

internal data class Suggestion(
    val mon: MonView,
    val bestMove: MoveView,
    val movePct: Int,
    val effectivePower: Int,
    val defenseRiskPct: Int,
    val rank: SwitchRank? = null,
    val out: Boolean = false,
)
