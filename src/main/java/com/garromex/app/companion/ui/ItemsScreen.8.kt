package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.data.ItemView
import kotlin.math.min
import kotlin.math.roundToInt

private val HM_TAG = Color(0xFFDFE0DB)
private val HM_TAG_SHADOW = Color(0xFF4A4C4A)

@Composable
private fun HgssItemCard(view: ItemView, palette: BagPalette, metrics: GbaTextMetrics, iconMetrics: GbaTextMetrics, selected: Boolean, favorite: Boolean, showAction: Boolean, focused: Boolean, onClick: () -> Unit) {
    val unit = metrics.u
    val heightMetrics = rememberGbaTextMetrics()
    val fontPx = with(LocalDensity.current) { heightMetrics.fontPixel.toDp() }
    val iconFontPx = with(LocalDensity.current) { iconMetrics.fontPixel.toDp() }
    val interaction = remember { MutableInteractionSource() }
    // The card is two text rows tall; the icon is a whole multiple of 32px,
    // about 85% of the card height but never taller than the card.
    val rowH = heightMetrics.lineHeight + 6 * unit
    val cardH = rowH * 2
    val slotH = with(LocalDensity.current) { cardH.toPx() * 0.85f }
    // Rounds the 85% slot to the nearest multiple of 32px, caps it at the number of whole 32px
    // steps that fit the card, and keeps at least one step. With cardH = 100px, slotH = 85px
    // rounds to 3 steps, the cap is also 3, so the icon is 96px. With cardH = 60px, the slot
    // rounds to 2 steps but the cap is 1, so the icon is 32px.
    val iconS = with(LocalDensity.current) { (min((slotH / 32f).roundToInt(), (cardH.toPx() / 32f).toInt()).coerceAtLeast(1) * 32).toDp() }
    // Recomputed only when the item id changes.
    val machine = remember(view.itemId) { hgssMachine(view.itemId) }
    // The lambda captures unit, selected, palette and rowH, so a change to any of them must
    // rebuild it.
    val background = remember<DrawScope.() -> Unit>(unit, selected, palette, rowH) {
        {
            val t = unit.toPx(); val cut = 8 * t
            drawPixelRoundRect(if (selected) palette.tabUnderline else palette.panelLayers[0].first, cornerPx = cut)
            // Border width: thicker when selected, where an inset fill sits inside the outline.
            val b = if (selected) 4f * t else 3f * t
            // When selected, the outline spans 3t, then this fill shows as a 1t ring before the
            // inner panel starts at 4t. Corner radii shrink with each inset so the curves stay
            // nested.
            if (selected) drawPixelRoundRect(palette.fill, Offset(3 * t, 3 * t), Size(size.width - 6 * t, size.height - 6 * t), cut - 2 * t)
            val inner = Size(size.width - 2 * b, size.height - 2 * b)
            drawPixelRoundRect(palette.panelLayers[1].first, Offset(b, b), inner, cut - b / 2)
            // Header band behind the name row, squared off at its bottom, with a divider line below it.
            drawPixelRoundRect(palette.fill, Offset(b, b), Size(inner.width, rowH.toPx() - b), cut - b / 2)
            // Paints over the bottom corners of the header band so only its top corners stay
            // rounded.
            drawRect(palette.fill, topLeft = Offset(b, rowH.toPx() - cut), size = Size(size.width - 2 * b, cut))
            drawRect(palette.panelLayers[2].first, topLeft = Offset(b, rowH.toPx()), size = Size(size.width - 2 * b, 2f * t))
        }
    }
    val hmTag = remember<DrawScope.() -> Unit>(unit) {
        { drawPixelRoundRect(HM_TAG, cornerPx = 2 * unit.toPx()) }
    }
    // When hgssMachine returns a value, its first element replaces the item's own name.
    val displayName = machine?.first ?: view.name

    Box(
        modifier = Modifier
            .focusStart(selected || focused)
            .fillMaxWidth().height(cardH)
            .drawBehind(background)
            .soundClickable(interaction, indication = null, onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 3 * unit + 6 * unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Item icon, centred in a slot three quarters as wide as it is tall.
            Box(Modifier.size(iconS * 0.75f, iconS), contentAlignment = Alignment.Center) {
                ItemIcon(
                    asset = view.iconAsset, dpSize = iconS, modifier = Modifier.wrapContentSize(unbounded = true), true,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 6 * unit, end = 8 * unit),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Name, with the favourite star after it.
                Row(modifier = Modifier.height(rowH), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A non-filling weight lets a long name shrink and truncate without pushing
                    // the star off the row.
                    FittedGbaText(displayName, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, modifier = Modifier.weight(1f, fill = false), truncate = true)
                    if (favorite) {
                        ShadowedPixelIcon(PixelIcons.star, OptionColors.favorite, palette.textShadow, heightMetrics,
                            modifier = Modifier.padding(start = 3 * unit), iconDp = fontPx)
                    }
                }
                // Machine number row, or the quantity for ordinary items.
                Row(modifier = Modifier.fillMaxWidth().height(rowH), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    when {
                        machine == null -> {
                            // Ordinary item: optional action badge, then the quantity.
                            Spacer(Modifier.weight(1f))
                            if (showAction) ShadowedPixelIcon(PixelIcons.itemAction, palette.text, palette.textShadow, iconMetrics, modifier = Modifier.padding(end = 3 * unit), iconDp = iconFontPx)
                            GbaText("×" + view.quantity, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                        machine.second -> {  // HM: tagged label, then the number
                            Box(Modifier.drawBehind(hmTag).padding(horizontal = 3 * unit), contentAlignment = Alignment.TopStart) {
                                GbaText("HM", color = Color(0xFFFBFBFB), shadow = HM_TAG_SHADOW, metrics = metrics, truncate = true)
                            }
                            Spacer(Modifier.width(2 * unit))
                            GbaText(machine.third.toString(), color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                        else -> {  // TM: number on the left, quantity on the right
                            // TM numbers are zero-padded to two digits, so 5 shows as "No.05". HM
                            // numbers are shown unpadded.
                            GbaText("No." + machine.third.toString().padStart(2, '0'), color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                            Spacer(Modifier.weight(1f))
                            GbaText("×" + view.quantity, color = palette.text, shadow = palette.textShadow, metrics = heightMetrics, truncate = true)
                        }
                    }
                }
            }
        }
    }
}
