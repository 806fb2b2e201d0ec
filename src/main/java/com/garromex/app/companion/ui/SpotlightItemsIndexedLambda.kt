/*
 * Renders one tile of an indexed lazy list: it looks up the item, takes its cover and shape from
 * showcase, animates a lift while the index equals selected, and shows showcase's menu inside the
 * card. Each tile keeps its own menu-open flag, which is passed to both the tap action and the
 * dismiss callback.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.RomCategory

class SpotlightItemsIndexedLambda(
    private val items: List<Any?>,
    private val showcase: LibraryShowcase,
    private val selected: Int,
    private val tile: Dp,
    private val select: (Int) -> Unit,
    private val headerUp: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val item = items[i]

        val menuOpen = remember { mutableStateOf(false) }

        // cover must return an ImageBitmap for every item; anything else throws here.
        val image = showcase.cover(item) as ImageBitmap

        val focused = i == selected

        // The layer block reads the animated lift itself, so the tile is not recomposed on every frame.
        val lift = animateFloatAsState(
                    if (focused) {
                        1f
                    } else {
                        0f
                    },
                    tween(220),
                    label = "spot-lift"
                )
        Box(
            modifier = showcaseCard(
                Modifier.size(tile).graphicsLayer(

                    remember(lift) { spotlightLiftBlock(lift) }

                ), i, focused, item, showcase, select,

                onTap = remember { spotlightTapAction(menuOpen) },
                headerUp
            ),
            contentAlignment = Alignment.TopStart
        ) {
            ShowcaseCover(image, showcase.shape(item) as RomCategory, Modifier.fillMaxSize(), focus = focused)

            val menu = showcase.menu
            val onDismiss = remember { spotlightMenuDismiss(menuOpen) }
            // Reading menuOpen.value here recomposes this content whenever the flag changes.
            menu(item, menuOpen.value, onDismiss)
        }
    }
}
