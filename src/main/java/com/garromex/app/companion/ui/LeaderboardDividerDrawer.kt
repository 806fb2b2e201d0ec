/*
 * Draws a leaderboard row divider in the divider color, converting u and four times u to pixels
 * with the draw scope's density.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

private class LeaderboardDividerDrawer(private val u: Dp) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) { drawRowDivider(OptionColors.divider, u.toPx(), 4 * u.toPx()) }
    }
}
