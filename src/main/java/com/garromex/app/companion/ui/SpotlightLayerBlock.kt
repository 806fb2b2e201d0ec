package com.garromex.app.companion.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Scales the card up, raises it and fades it in as lift goes from 0 to 1.
 */
private class SpotlightLayerBlock(private val lift: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Lift 0 gives scale 0.86 and lift 1 gives 1.0.
        val s = 0.86f + lift.value * 0.14f
        graphicsLayer.scaleX = s; graphicsLayer.scaleY = s
        // At lift 1, a 200px-tall card rises 16px.
        graphicsLayer.translationY = -lift.value * graphicsLayer.size.height * 0.08f
        graphicsLayer.alpha = 0.7f + lift.value * 0.3f
    }
}
