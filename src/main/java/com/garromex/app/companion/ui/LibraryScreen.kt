package com.garromex.app.companion.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.theme.gbaFocusRing

/**
 * When true, rows in this subtree are not focusable (see [keyDrivenFocus]).
 */
val LocalKeyDriven: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

private val LocalEdgeInsets = staticCompositionLocalOf { PaddingValues(0.dp) }

/**
 * Position of the current row within its list segment; null outside a segment.
 */
private val LocalListSegment: ProvidableCompositionLocal<ListSegment?> = compositionLocalOf { null }

/**
 * Row step for library grids; 0 when not provided.
 */
private val LocalLibraryRowStep: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }

/** Makes the modified node unfocusable while [LocalKeyDriven] is true. */
@Composable
fun Modifier.keyDrivenFocus(): Modifier =
    if (LocalKeyDriven.current) this.focusProperties { canFocus = false } else this

@Composable
private fun cloudTag(cloud: LibraryCloud): Pair<String, Color>? = when (cloud) {
    LibraryCloud.CONFLICT -> tk("CONFLICT") to OptionColors.value
    LibraryCloud.WAITING -> tk("NOT SYNCED") to OptionColors.muted
    // No tag is shown for rows without a cloud state.
    LibraryCloud.NONE -> null
}

/**
 * A library row card: drawn as a segmented list row when inside a [LocalListSegment]
 * (and the modern view is off), otherwise as an option-list window.
 */
@Composable
private fun LibraryCard(
    selected: Boolean,
    metrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    /** Supplies the focus target when moving up; null keeps the default. */
    upRequester: () -> FocusRequester? = { null },
    /** Paints the card as if it were focused. */
    highlighted: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The same source feeds the clickable and the focus-state read, so the ring follows this
    // node's own focus.
    val interaction = remember { MutableInteractionSource() }
    // The remembered instance survives recomposition, so the origin stored in FocusJump keeps
    // pointing at this node.
    val requester = remember { FocusRequester() }
    // A highlighted card paints exactly like a focused one, even when it does not hold focus.
    val focused = (interaction.collectIsFocusedAsState().value || highlighted)
    val segment = LocalListSegment.current
    // The segmented row is used only inside a segment with the modern view off; every other case
    // falls through to the option-list window.
    if (segment != null && !modernView) {
        val u = metrics.u
        val layers = OptionColors.listLayers
        // The summed layer widths set both the outer padding and the divider inset. For example,
        // layer widths 1, 1 and 2 give a margin of 4, so the outer edges pad 6 units.
        val margin = layers.sumOf { it.second }
        val shape = PixelRoundedShape(u * 2)
        Box(
            modifier
                .gbaFocusRing(focused, shape)
                .focusProperties { upRequester()?.let { up = it } }
                .keyDrivenFocus()
                .drawBehind {
                    val ru = u.toPx()
                    val outer = layers.inPx(ru)
                    drawLayeredBox(
                        outer,
                        color = when {
                            // Selection or focus takes precedence over the odd-row stripe.
                            selected || focused -> OptionColors.rowSelected
                            // Odd rows use the style's stripe tint when there is one.
                            segment.index % 2 == 1 ->
                                OptionColors.style?.stripe?.let { OptionColors.tint(it) }
                                    ?: OptionColors.listFill
                            else -> OptionColors.listFill
                        },
                        bevel = 2f * ru,
                        padTop = !segment.first,
                        padBottom = !segment.last,
                    )
                    // Divider line along the bottom of every row except the segment's last.
                    if (!segment.last) {
                        // This inset equals the horizontal content padding (margin + 2 units), so
                        // the divider spans exactly the content width and is one unit tall at the
                        // row's bottom.
                        val inset = (margin + 2) * ru
                        drawRect(
                            color = OptionColors.divider,
                            topLeft = Offset(inset, size.height - ru),
                            size = Size(size.width - 2f * inset, ru),
                        )
                    }
                }
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    onLongClick = onLongClick,
                    onClick = onClick,
                )
                // Outer edges pad clear of the frame layers; seams between rows use 4 units.
                .padding(
                    start = u * (margin + 2),
                    top = u * if (segment.first) margin + 2 else 4,
                    end = u * (margin + 2),
                    bottom = u * if (segment.last) margin + 2 else 4,
                ),
        ) { content() }
        // Returning here keeps the window card from also being composed.
        return
    }
    // Only this path attaches [requester] to the node, so only window cards record a focus-jump
    // origin.
    OptionListWindow(
        metrics,
        modifier
            .gbaFocusRing(focused, PixelRoundedShape(metrics.u * 2))
            .focusProperties { upRequester()?.let { up = it } }
            .keyDrivenFocus()
            .focusRequester(requester)
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                // Record this row as the jump origin before running the action.
                onLongClick = onLongClick?.let { long -> {
                    FocusJump.setFrom(requester)
                    long()
                } },
                onClick = {
                    FocusJump.setFrom(requester)
                    onClick()
                },
            ),
        if (selected || focused) OptionColors.rowSelected else OptionColors.listFill,
    ) { content() }
}
