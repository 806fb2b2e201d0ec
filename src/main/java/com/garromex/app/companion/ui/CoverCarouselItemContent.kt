/*
 * Draws one carousel entry for a lazy list at the given index, sized itemW wide by coverW tall.
 * showcaseCard wraps it with the selection flag, the select callback and headerUp. Its graphics
 * layer comes from coverCarouselScaleBlock, fed by the list state, itemPx and the index. A
 * remembered flag links the card to the item's menu: showcaseCard gets a lambda that sets the
 * flag, and showcase.menu reads it and gets one that clears it.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * One carousel item: a card holding the item's cover art and its action menu.
 */
private class CoverCarouselItemContent(
    private val items: List<LibraryItem>,
    private val showcase: LibraryShowcase,
    private val itemW: Dp,
    private val coverW: Dp,
    private val list: LazyListState,
    private val itemPx: Float,
    private val selected: Int,
    private val select: (Int) -> Unit,
    private val headerUp: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered within this item's composition, so each entry keeps its own menu flag across
        // recompositions.
        var menu by remember { mutableStateOf(false) }
        val art: ImageBitmap = showcase.cover(item)
        // The layer block reads list state at draw time, so scrolling updates the layer without
        // recomposing this item.
        Box(
            modifier = showcaseCard(
                Modifier
                    .width(itemW)
                    .height(coverW)
                    .graphicsLayer { coverCarouselScaleBlock(list, itemPx, index) },
                index, index == selected, item, showcase, select, { menu = true }, headerUp,
            ),
            contentAlignment = Alignment.Center,
        ) {
            ShowcaseCover(art, showcase.shape(item), Modifier.size(coverW), centered = true)
            showcase.menu(item, menu) { menu = false }
        }
    }
}
