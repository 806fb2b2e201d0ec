package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** Mon info panel at GBA pixel scale: a "PKMN DATA" header over the mon detail,
 *  the dex-number block and an optional button. With [outlined] the header and
 *  detail sit in a left column beside the rest; otherwise everything is stacked. */
@Composable
private fun MonPanel(
    view: MonView?,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    outlined: Boolean,
    button: PanelButton? = null,
) {
    // u = one GBA pixel in dp; all insets and bevels are multiples of it.
    val u = metrics.u
    // Fixed 1x scale for the header and dex text, independent of the body metrics.
    val nameMetrics = rememberGbaTextMetrics(1f)
    // Every fixed GBA colour below is passed through PcColors with this flag, so the whole panel
    // follows the theme.
    val dark = OptionColors.dark
    // Eggs and missing tables show no species (0).
    @Composable fun monDetailContent(modifier: Modifier) = com.garromex.app.companion.ui.monDetailContent(modifier, u, dark = dark, tables = tables, species = if (view != null && !view.isEgg && tables != null) view.species ?: 0 else 0, monView = view)

    // Dex block ink: white over a black drop shadow, adjusted for the theme.
    val onSurface = PcColors.ink(Color(0xFFFFFFFF), dark)
    val inkShadow = PcColors.inkShadow(Color(0xFF000000), dark)

    // The dex number is computed once here, outside both layout branches, so either layout gets
    // the same value.
    val dexNum = rememberDexNumber(view, tables)
    // These local wrappers let both layouts share the same dex call with identical arguments.
    @Composable fun dexNumberContent() = com.garromex.app.companion.ui.dexNumberContent(view, onSurface, inkShadow, nameMetrics, u, metrics, dexNum)

    // "PKMN DATA" header at the fixed name scale.
    @Composable fun detailsHeader() = GbaText(
        text = tr("PKMN DATA"),
        color = PcColors.ink(Color(0xFFFFDE94), dark),
        shadow = PcColors.inkShadow(Color(0xFF52525A), dark),
        metrics = nameMetrics,
    )

    // Bevel shades for the panel frames.
    val frameShadow = PcColors.shade(Color(0xFF52525A), dark)   // shadow strips
    val frameShade = PcColors.shade(Color(0xFF73737B), dark)    // face fill
    val edgeGray = PcColors.shade(Color(0xFF9494AC), dark)      // outer frame
    if (outlined) {
        // Side-by-side layout: header and detail on the left, dex block and
        // button on the right.
        val frame = Modifier.drawBehind {
            // u is in dp, and drawRect works in pixels inside the draw scope.
            val uu = u.toPx()
            // 1u dark border around a lighter fill.
            drawRect(frameShadow)
            // With u = 2px on a 200×100px panel, this fill sits at (2, 2) and measures 196×96,
            // leaving a 2px frameShadow border.
            drawRect(edgeGray, topLeft = Offset(uu, uu),
                size = Size(size.width - 2 * uu, size.height - 2 * uu))
        }
        // The left column's width comes from the panel height through aspectRatio(0.85f), so a
        // 200dp-tall panel gives a 170dp left column. The right column takes whatever width is
        // left.
        Row(modifier.then(frame)) {
            // The face runs to the right edge and the shadow strip is drawn after it, so the strip
            // covers the face's last 2u. Swapping the two draws would hide the shadow.
            val gutter = Modifier.drawBehind {
                val uu = u.toPx()
                // Face fill inset 2u from the top and left, 4u shorter than the column.
                drawRect(frameShade, topLeft = Offset(2 * uu, 2 * uu),
                    size = Size(size.width - 2 * uu, size.height - 4 * uu))
                // 2u shadow strip down the right edge.
                drawRect(frameShadow, topLeft = Offset(size.width - 2 * uu, 0f),
                    size = Size(2 * uu, size.height))
            }
            // Left column: header centered over the detail view.
            Column(
                Modifier
                    .fillMaxHeight()
                    .aspectRatio(0.85f)    // width = 0.85 × height
                    .then(gutter)
                    // Insets: 6u sides and bottom, 4u top.
                    .padding(start = u * 6, top = u * 4, end = u * 6, bottom = u * 6),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(u * 3),
            ) {
                detailsHeader()
                // The weight gives the detail view all the height left after the header and the 3u
                // gap.
                monDetailContent(Modifier.fillMaxWidth().weight(1f))
            }
            // Right column: dex block centered in the free space, button below it.
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(u * 8),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                // This weighted column fills the height the button doesn't use, so the dex block
                // stays centred above the button. Without a button it centres in the whole column.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(u * 2, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                ) { dexNumberContent() }
                if (button != null) {
                    OptionButton(tk(button.label), metrics,
                        onClick = button.onClick, selected = true,
                        enabled = button.enabled,
                        modifier = Modifier.fillMaxWidth())
                }
            }
        }
    } else {
        // Stacked layout: header and detail in a framed card, then the dex block
        // and the optional button below it.
        val border = Modifier.drawBehind {
            val uu = u.toPx()
            // 1u dark border around a lighter fill.
            drawRect(frameShadow)
            // This is the same 1u border as the outlined layout's outer frame.
            drawRect(edgeGray, topLeft = Offset(uu, uu),
                size = Size(size.width - 2 * uu, size.height - 2 * uu))
        }
        Column(
            modifier.then(border),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Draw order matters here. The face ends exactly at the bottom edge, and the shadow
            // strip drawn last covers its bottom 2u. With u = 2px and a 100px card, the face spans
            // y 4–100, the highlight y 90–92 and the shadow y 96–100.
            val frame = Modifier.drawBehind {
                val uu = u.toPx()
                // Face fill inset 2u from the top and sides.
                drawRect(frameShade, topLeft = Offset(2 * uu, 2 * uu),
                    size = Size(size.width - 4 * uu, size.height - 2 * uu))
                // 1u highlight line 5u above the bottom.
                drawRect(PcColors.shade(Color(0xFFA4A4B4), dark), topLeft = Offset(2 * uu, size.height - 5 * uu),
                    size = Size(size.width - 4 * uu, uu))
                // 2u shadow strip along the bottom edge, full width.
                drawRect(frameShadow, topLeft = Offset(0f, size.height - 2 * uu),
                    size = Size(size.width, 2 * uu))
            }
            // The weight lets the card take the height that the dex block and the button leave
            // over.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .then(frame)
                    // Insets: 6u sides, 4u top, 8u bottom.
                    .padding(start = u * 6, top = u * 4, end = u * 6, bottom = u * 8),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(u * 3),
            ) {
                detailsHeader()
                // The weight gives the detail view all the height left after the header and the 3u
                // gap.
                monDetailContent(Modifier.fillMaxWidth().weight(1f))
            }
            // Dex block: 8u horizontal, 6u vertical padding.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = u * 8, vertical = u * 6),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.Start,
            ) { dexNumberContent() }
            // Full-width button with the same padding as the dex block.
            if (button != null) {
                // The Box gives the button the same padding as the dex block above it.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = u * 8, vertical = u * 6),
                    contentAlignment = Alignment.TopStart,
                ) {
                    OptionButton(tk(button.label), metrics,
                        onClick = button.onClick, selected = true,
                        enabled = button.enabled,
                        modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
