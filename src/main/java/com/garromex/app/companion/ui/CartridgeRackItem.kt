/*
 * Draws one slot of a cartridge rack for the item at a given index. It computes the slot, cart and
 * label rectangles in pixels from the animated lift, then paints them in three stacked layers
 * inside a Box. The Box's card modifier carries the selection, menu, header and open callbacks.
 * Because every rectangle is derived from the animated value, the cart rises and sinks smoothly
 * when selection or press state changes.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the whole list and the selected index so that invoke can be called once per slot, and uses
 * density to turn the Dp sizes into pixel geometry.
 */
@Suppress("RedundantVisibilityModifier", "unused")
internal class CartridgeRackItem(
    private val items: List<Any?>,
    private val selected: Int,
    private val showcase: LibraryShowcase<Any?>,
    private val slotW: Dp,
    private val rackH: Dp,
    private val select: (Int) -> Unit,
    private val headerUp: () -> Unit,
    private val density: Density,
    private val cartH: Dp,
) {
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        // openMenu and pressed are remembered at each call site, so each slot keeps its own menu
        // and press flags.
        var openMenu by remember { mutableStateOf(false) }
        var pressed by remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        val selected = index == this.selected
        // Target lift is -0.12 when pressed, 0.34 when selected and 0 otherwise. The press uses a
        // 160 ms tween to match the delay below.
        val dip by animateFloatAsState(
            targetValue = when {
                pressed -> -0.12f
                selected -> 0.34f
                else -> 0f
            },
            animationSpec = tween(durationMillis = if (pressed) 160 else 260),
            label = "cart-lift",
        )
        val cover = showcase.cover(item)
        val category = showcase.shape(item)
        Box(
            modifier = Modifier
                .width(slotW)
                .height(rackH)
                .showcaseCard(
                    index,
                    selected,
                    item,
                    showcase,
                    select,
                    { openMenu = true },
                    headerUp,
                    {
                        // The 160 ms dip plays and resets before the item is opened, so opening
                        // follows the visible press instead of cutting it off.
                        coroutineScope.launch {
                            pressed = true
                            delay(160L)
                            pressed = false
                            showcase.open(item)
                        }
                    },
                ),
        ) {
            val slotPx = with(density) { slotW.toPx() }
            val rackPx = with(density) { rackH.toPx() }
            // cartSize receives the category, 80% of the slot width and cartH in pixels.
            val cart = cartSize(category, slotPx * 0.80f, with(density) { cartH.toPx() })
            // Share of the cart that sits below the rack floor; lifting the cart lowers it.
            val sink = 0.42f - dip
            // The floor sits at 76% of the rack height. With rackPx 200, floorY is 152. A 100 px
            // selected cart (sink 0.08) spans 60 to 160, while a resting one (sink 0.42) spans 94
            // to 194.
            val floorY = rackPx - 0.24f * rackPx
            val cartRect = Rect(
                (slotPx - cart.width) / 2f,
                floorY - cart.height * (1f - sink),
                (slotPx + cart.width) / 2f,
                floorY + cart.height * sink,
            )
            // The slot opening spans the middle 90% of the width, from the floor line down to the
            // rack bottom.
            val slotRect = Rect(0.05f * slotPx, floorY, slotPx * 0.95f, rackPx)
            val label = labelRect(category, cartRect)

            // Back layer: the slot shadow and cart body are painted first so the label Box drawn
            // after them covers them.
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Color.Black.copy(0.24f),
                    topLeft = slotRect.topLeft,
                    size = slotRect.size)
                drawRoundRect(
                    if (selected) Color(0xFFE85A5E) else Color(0xFF2A2B30),
                    topLeft = cartRect.topLeft,
                    size = cartRect.size,
                    cornerRadius = CornerRadius(if (category != null) 6.dp.toPx() else 2.dp.toPx()))
            }

            // Sizes are converted back to Dp because size() takes Dp, while the offset uses the
            // label's pixel corner directly.
            Box(Modifier
                .offset { IntOffset(label.left.roundToInt(), label.top.roundToInt()) }
                .size(
                    with(density) { label.width.toDp() },
                    with(density) { label.height.toDp() },
                )
                .background(Color(0xFFE8E8EE)),
                contentAlignment = Alignment.Center) {
                // A cover image takes precedence over category art; with neither, the label stays
                // a plain fill.
                if (cover != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        drawImage(cover,
                            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
                    }
                } else if (category != null) {
                    CategoryArt(category, Modifier.fillMaxSize(0.8f))
                }
            }

            // Front layer over the label: the label's outline, a highlight when selected, a top
            // band when there is a category, and the slot lip last so it overlaps the sunk cart
            // bottom.
            Canvas(Modifier.fillMaxSize()) {
                drawRoundRect(Color.Black.copy(0.50f),
                    topLeft = label.topLeft,
                    size = label.size,
                    cornerRadius = CornerRadius(1.dp.toPx()),
                    style = Stroke(1.dp.toPx()))
                if (selected) {
                    drawRoundRect(Color.White.copy(0.30f),
                        topLeft = cartRect.topLeft,
                        size = cartRect.size,
                        cornerRadius = CornerRadius(2.dp.toPx()),
                        style = Stroke(2.dp.toPx()))
                }
                if (category != null) {
                    drawRect(Color(0xFFBF531B),
                        topLeft = Offset(cartRect.left, cartRect.top),
                        size = Size(cartRect.width, 3.dp.toPx()))
                }
                drawRect(Color(0xFF2A2B30),
                    topLeft = Offset(slotRect.left, slotRect.top),
                    size = Size(slotRect.width, 4.dp.toPx()))
            }

            // Menu visibility follows openMenu, which is set by the card's menu callback and
            // cleared by this dismiss lambda.
            showcase.menu(item,
                openMenu,
                { openMenu = false },
            )
        }
    }
}
