package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import com.garromex.app.companion.HudBlock
import com.garromex.app.companion.HudPlace

/** One block's custom-layout drag on the Initial pass: moves the block's place in [HudEditor] by the
 *  pointer delta as a fraction of the block's [room], until the pointer lifts. */
internal suspend fun AwaitPointerEventScope.fieldHudCustomLayoutDrag(
  room: HashMap<HudBlock, Size>,
  b: HudBlock,
  places: Map<HudBlock, HudPlace>,
) {
  // consume the down on the Initial pass
  this.awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).consume()
  // follow the pointer until it lifts or an event carries no change
  while (true) {
    val ev = this.awaitPointerEvent(PointerEventPass.Initial)
    // An event with no pointer changes ends the drag.
    val ch = ev.changes.firstOrNull() ?: return
    if (!ch.pressed) {
      ch.consume()
      return
    }
    val move = ch.positionChange()
    ch.consume()
    // Until the block has been measured, the change is still consumed but the block stays put.
    val sz = room[b] ?: continue
    // the editor's current draft first, then the given places, then the centre
    val cur = HudEditor.places[b] ?: places[b] ?: HudPlace(0.5f, 0.5f)
    // The pixel delta becomes a fraction of the block's room. For example, 30 px over a width of
    // 300 adds 0.1, clamped to 0..1. A zero width leaves the position unchanged.
    val nx = if (sz.width > 0f) (cur.fx + move.x / sz.width).coerceIn(0f, 1f) else cur.fx
    val ny = if (sz.height > 0f) (cur.fy + move.y / sz.height).coerceIn(0f, 1f) else cur.fy
    HudEditor.places = HudEditor.places + (b to HudPlace(nx, ny))
  }
}
