/*
 * Holds the band's thickness, palette, fill, offset and mirror flags, and passes them with the
 * receiving DrawScope, which arrives as the last argument, to drawBagBand.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

private class BagBandDrawLambda(private val thickness: Float, private val palette: BagPalette, private val filled: Boolean, private val offset: Float, private val mirrored: Boolean) : DrawScope.() -> Unit {
    override fun invoke(drawScope: DrawScope) = drawBagBand(thickness, palette, filled, offset, mirrored, drawScope, )
}
