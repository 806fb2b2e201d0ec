package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.i18n.tr

@Composable
private fun ItemDescriptionBar(
    view: ItemView,
    palette: BagPalette,
    metrics: GbaTextMetrics,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    description: String? = null,
    useHint: String? = null,
    onUse: (() -> Unit)? = null,
    onGive: (() -> Unit)? = null,
    extra: Pair<String, () -> Unit>? = null,
    extraContent: (@Composable (ItemView, Color, Color) -> Unit)? = null,
    requester: FocusRequester? = null,
) {
    val u = metrics.u
    // This is remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val margin = u * 7
    val actionGap = u * 6
    val hasIcon = view.iconAsset != null

    // drawBehind comes before padding, so the box covers the full bounds including the 7-unit
    // margin.
    Column(
        modifier
            .fillMaxWidth()
            .drawBehind { drawLayeredBox(palette.descLayers.inPx(u.toPx()), palette.descFill, palette.corner * u.toPx()) }
            // Non-focusable container.
            .focusProperties { canFocus = false }
            .soundClickable(interaction, null, onClick = onClick)
            .padding(margin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top-aligned row sized to its tallest child.
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Square icon frame with the item icon centered.
            if (hasIcon) {
                Box(
                    Modifier.size(u * 28).drawBehind {
                        // Edge frame, then the inset fill.
                        val p = u.toPx()
                        drawPixelRoundRect(palette.iconBoxEdge, radius = 3 * p)
                        // The fill is inset one unit on every side, so a 28-unit box gets a
                        // 26-unit fill. The larger edge radius leaves a one-unit ring of the edge
                        // colour showing.
                        drawPixelRoundRect(palette.iconBox, topLeft = Offset(p, p), size = size.copy(width = size.width - 2 * p, height = size.height - 2 * p), radius = 2 * p)
                    },
                    contentAlignment = Alignment.Center,
                ) { ItemIcon(view.iconAsset, u * 24) }
            }
            // Falls back to the name when the item has no description.
            val text = description ?: if (view.description.isEmpty()) view.name else view.description
            // Unlimited lines: let the text take all the room it needs.
            GbaText(
                text, palette.descText, palette.descTextShadow, metrics,
                // Start after the icon without centering.
                modifier = Modifier.padding(start = if (hasIcon) u * 8 else 0.dp).weight(1f),
                maxLines = Int.MAX_VALUE,
            )
            // With no callbacks the column is left out, and the weighted text takes the whole row
            // after the icon.
            if (onFavorite != null || onUse != null || onGive != null || extra != null) {
                // fillMaxHeight works here because the parent row is sized with IntrinsicSize.Min.
                // The column stretches to the height of the text or the buttons, whichever is
                // taller.
                Column(
                    Modifier.fillMaxHeight().padding(start = actionGap),
                    verticalArrangement = Arrangement.spacedBy(u * 4),
                    horizontalAlignment = Alignment.End,
                ) {
                    if (onFavorite != null) {
                        // The label names the action a tap performs, which is the opposite of the
                        // current state.
                        val label = tr(if (isFavorite) "UNFAVORITE" else "FAVORITE")
                        // Star-only button; the localized label goes to the content description.
                        OptionButton(
                            null,
                            metrics,
                            onFavorite,
                            itemDescriptionBarAction(Modifier, requester, onUse == null && onGive == null && extra == null)
                                .semantics(mergeDescendants = false) { contentDescription = label },
                            contentIcon = PixelIcons.star,
                            contentIconColor = if (isFavorite) OptionColors.favorite else OptionColors.muted,
                        )
                    }
                    if (onUse != null || onGive != null || extra != null) {
                        // Action buttons share one row at the bottom of the column.
                        Spacer(Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.spacedBy(actionGap), verticalAlignment = Alignment.Top) {
                            // The third argument is true only for the first action present, in the
                            // order USE, GIVE, extra. The favorite star gets it only when it is
                            // the sole action, so the requester goes to exactly one button.
                            if (onUse != null) OptionButton("USE", metrics, onUse, itemDescriptionBarAction(Modifier, requester, true), hintText = useHint)
                            if (onGive != null) OptionButton("GIVE", metrics, onGive, itemDescriptionBarAction(Modifier, requester, onUse == null))
                            if (extra != null) OptionButton(extra.first, metrics, extra.second, itemDescriptionBarAction(Modifier, requester, onUse == null && onGive == null))
                        }
                    }
                }
            }
        }
        // This goes below the row, full width, and gets the text colours so it can match the
        // description.
        extraContent?.invoke(view, palette.descText, palette.descTextShadow)
    }
}
