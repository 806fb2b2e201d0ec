package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.ui.theme.gbaFocusRing

/** HGSS bag body: the row of pocket buttons and the gap below it. All geometry is derived from a whole-number cell
 *  scale computed from the available width, and every [Image] uses `FilterQuality.None`. */
@Composable
private fun BoxWithConstraintsScope.hgssBagBodyContent(
    density: Density, list: List<Int?>, state: HgssBagState, selected: Int?, onPick: (Int?) -> Unit, f: Dp,
    palette: BagPalette, metrics: GbaTextMetrics,
) {
    // Cell scale is whole screen pixels per art pixel, so sprites scale without blur. Dividing by
    // at least 8 slots keeps a short pocket list from enlarging the buttons. Each slot gets 26
    // units for a 24-unit button. Example: 1080 px across 8 pockets gives 1080 / 8 / 26 = 5.19, so
    // scale 5 and a 120 px cell. The floor of 1 keeps the cell from being zero.
    val cellScale = maxOf(1, (with(density) { maxWidth.toPx() } / maxOf(list.size, 8) / 26).toInt())
    val cell = cellScale * 24   // one pocket button cell, in px
    // One art pixel in screen px; this equals cellScale as a float and drives padding, the band
    // report and the gap.
    val h = cell / 24f
    Column {
        // pocket row: one button per pocket, spaced across the full width; its position is reported to the bag state
        Row(
            Modifier.fillMaxWidth().padding(start = with(density) { (h * 3).toDp() },
                top = with(density) { (h * 4).toDp() }, end = with(density) { (h * 3).toDp() })
                .onGloballyPositioned { band -> state.setBand(band.positionInRoot().y to h) },
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            list.forEach { id ->
                val isSel = selected == id
                val interaction = remember { MutableInteractionSource() }
                val focused by interaction.collectIsFocusedAsState()
                // An id absent from HGSS_POCKETS gives -1; it borrows pocket 0's art, which is
                // then drawn blank.
                val pi = HGSS_POCKETS.indexOf(id)
                val art = hgssPocketArt(if (pi >= 0) pi else 0, isSel)
                val m = Modifier.size(with(density) { cell.toDp() })
                    .gbaFocusRing(focused, PixelRoundedShape(with(density) { (cell / 6f).toDp() }))
                    .soundClickable(interaction, onClick = { onPick(id) })
                    .semantics { contentDescription = titlePocketLabel(id) }
                Box(m, contentAlignment = Alignment.Center) {
                    if (art != null) {
                        Image(if (pi >= 0) art else hgssBlankButton(art), null, Modifier.fillMaxSize(),
                            filterQuality = FilterQuality.None)
                    } else {
                        // no art available — a stroked round-rect button in the tab accent (selected) / chrome (idle)
                        Box(Modifier.fillMaxSize().drawBehind {
                            val pxSize = f.toPx()
                            val edge = if (isSel) palette.tabUnderline else palette.panelLayers[0].first
                            // The outer rect fills the cell in the edge colour. The fill is inset
                            // 2f per side and leaves a 2f border with a smaller radius.
                            drawPixelRoundRect(edge, radius = 4 * pxSize)
                            val fill = if (isSel) palette.fill else palette.panelLayers.last().first
                            drawPixelRoundRect(fill, Offset(2 * pxSize, 2 * pxSize),
                                Size(size.width - 4 * pxSize, size.height - 4 * pxSize), 3 * pxSize)
                        })
                    }
                    // The star is drawn over either the art or the fallback button.
                    if (id == -1) {
                        // Favourites pocket: a star icon
                        val starSize = with(density) { maxOf(1, cellScale * 360 / 24 / 10).toDp() }
                        // Star size is cellScale * 1.5, truncated: scale 5 gives 1800 / 24 / 10 =
                        // 7 px, never below 1.
                        ShadowedPixelIcon(PixelIcons.star, OptionColors.Favorite, palette.textShadow, metrics,
                            size = starSize)
                    } else if (art == null) {
                        // no button art — show the pocket's item icon instead
                        hgssPocketItem(id)?.let { pid ->
                            ItemIcon(spriteAsset("items", pid), with(density) { cell.toDp() } * 5 / 6f)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(with(density) { (h * 14).toDp() }))
    }
}
