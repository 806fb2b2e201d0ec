/*
 * Tilts, shrinks and fades one carousel item by how far its centre lies from the viewport centre.
 * It reads the list's current layout on every call.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope

import kotlin.math.absoluteValue

@Suppress("RedundantVisibilityModifier", "unused")
internal class CoverCarouselTransform(
    private val list: LazyListState,
    private val itemPx: Float,
    private val index: Int,
) : Function1<GraphicsLayerScope, Unit> {
    public override fun invoke(layer: GraphicsLayerScope) {
        val info = list.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        val center = (info.viewportStartOffset + info.viewportEndOffset) / 2f
        // Distance from the viewport centre in item widths; items not laid out count as far away.
        val distance = item?.let {
            (it.offset + it.size / 2f - center) / itemPx
        } ?: 3f
        val d = distance.absoluteValue.coerceAtMost(3f)
        // For example, 1.5 widths right gives a rotation of -57°, a scale of 0.745 and an alpha of
        // 0.73. An item that is not laid out sits at -62°, 0.66 and 0.46.
        layer.rotationY = (-distance * 38f).coerceIn(-62f, 62f)
        val scale = 1f - d.coerceAtMost(2f) * 0.17f
        layer.scaleX = scale
        layer.scaleY = scale
        layer.alpha = 1f - d * 0.18f
        layer.cameraDistance = layer.density * 14f
    }
}
