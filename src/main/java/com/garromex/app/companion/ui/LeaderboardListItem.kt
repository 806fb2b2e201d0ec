/*
 * Draws one row of a lazy list of leaderboards, as a callable that takes the item scope and an
 * index. The board to show comes from items, but the section checks read boards at the
 * neighbouring indices, so the two lists are expected to line up index for index. Before the first
 * row of each section it adds a muted heading. The row itself turns the selected colour while
 * focused, draws a divider when the next board shares its section, and passes its board to onOpen
 * when clicked. All spacing scales from m.u.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.garromex.app.companion.Leaderboard
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

class LeaderboardListItem(
    private val items: List<Leaderboard>,
    private val boards: List<Leaderboard>,
    private val small: GbaTextMetrics,
    private val m: GbaTextMetrics,
    private val onOpen: (Leaderboard) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] supplies the row content, while boards[i - 1] and boards[i + 1] below decide
        // headings and dividers.
        val board = items[i]
        // Section heading above the first row of each section.
        if (i == 0 || boards[i - 1].section != board.section) {
            GbaText(
                tr(board.section.ifEmpty { tk("LEADERBOARDS") }),
                OptionColors.muted,
                OptionColors.mutedShadow,
                small,
                Modifier.padding(
                    start = m.u * 6,
                    top = m.u * (if (i == 0) 2 else 6),
                    bottom = m.u * 2,
                ),
            )
        }
        val u = m.u
        // The remembered source is shared with soundClickable below, so its focus events drive the
        // background highlight.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        // The background and divider come before the padding in the modifier chain, so they cover
        // the padded area too; the click lambda is remembered per onOpen and board.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (focused) OptionColors.rowSelected else Color.Transparent)
                .then(
                    // Divider under rows that are followed by another row of the same section.
                    if (i < boards.lastIndex && boards[i + 1].section == board.section)
                        Modifier.drawBehind(
                            remember<DrawScope.() -> Unit>(u) {
                                {
                                    // The line is raised by half its stroke width so a stroke u
                                    // thick ends exactly at the row's bottom edge; with u of 2 px
                                    // and a 40 px row, y is 39 and the stroke covers 38 to 40.
                                    val y = size.height - u.toPx() / 2
                                    drawLine(OptionColors.mutedShadow, Offset(0f, y), Offset(size.width, y), u.toPx())
                                }
                            }
                        )
                    else Modifier
                )
                .soundClickable(interactionSource, null, onClick = remember(onOpen, board) { { onOpen(board) } })
                .padding(horizontal = 8 * u, vertical = 5 * u),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all width left over, which pushes the arrow icon to the
            // right edge.
            Column(Modifier.weight(1f)) {
                GbaText(board.title, OptionColors.label, OptionColors.labelShadow, m)
                GbaText(board.description, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 2)
            }
            Spacer(Modifier.width(u * 6))
            // The arrow is sized from the line height, so a 20 dp line gives a 6 by 10 dp icon.
            PixelIcon(
                PixelIcons.cursorRight,
                OptionColors.value,
                Modifier.width(m.lineHeight * 0.3f).height(m.lineHeight * 0.5f),
            )
        }
    }
}
