package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.RomCategory

// Draws the socket, the cartridge shadow when in front, and the cartridge shell.
internal fun cartSocketDrawMobile(
  socket: Rect,
  front: Boolean,
  cartRect: Rect,
  shape: RomCategory
): DrawScope.() -> Unit = {
  drawSocket(socket, pressed = true, shared = modernView)
  if (front) {
    // Drawn after the socket and before the shell, so the shell paints over its shadow.
    drawCartShadow(cartRect)
  }
  drawCartShell(shape, cartRect, modernView)
}
