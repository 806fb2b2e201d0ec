/*
 * Draws cartridge detail as a DrawScope callback: label shine, then the shell for back views, then
 * the socket.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.RomCategory

internal class CartridgeDetail(
    private val label: Rect, private val front: Boolean,
    private val shape: RomCategory, private val cartRect: Rect, private val socket: Rect,
) : (DrawScope) -> Unit {
    override operator fun invoke(canvas: DrawScope) {
        drawLabelShine(canvas, label)       // label shine
        if (!front) drawCartShell(canvas, shape, cartRect, modernView, true)
        // Drawn last, so the socket paints over the shell.
        drawSocket(canvas, socket, false, modernView)
    }
}
