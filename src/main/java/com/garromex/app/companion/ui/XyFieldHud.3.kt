package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

@Composable
private fun BoxWithConstraintsScope.mapCanvasContent(
    f: XyMapSpot,
    places: List<XyMapPlace>,
    selected: MutableState<XyMapPlace?>,
    tint: XyTint,
    bg: ImageBitmap?,
    alphaF: Float,
    selectedSprite: ImageBitmap?,
    idle: String,
) {
    val d = LocalDensity.current
    // Largest scale at which the map with its frame fits the available space, with a margin.
    val maxWPx = d.run { maxWidth.toPx() }
    val maxHPx = d.run { maxHeight.toPx() }
    // Each side of the frame is 4 map units, hence +8. Height also reserves 14 more units.
    // Example: maxWidth 1000 px and mapW 242 give 940 / 250 = 3.76 px per map unit.
    val s = minOf(maxWPx * 0.94f / (f.mapW + 8), maxHPx * 0.90f / (f.mapH + 8 + 14))
    // With no space available, nothing is drawn. This also keeps the tap mapping from dividing by
    // a zero scale.
    if (s <= 0f) return
    val fr = 4f * s
    val cw = f.mapW * s + 2 * fr
    val ch = f.mapH * s + 2 * fr
    Box(modifier = Modifier.size(d.run { (cw).toDp() }, d.run { (ch).toDp() }), contentAlignment = Alignment.TopStart) {
      // Keyed on places and s so the tap handler restarts with the current list and scale instead
      // of keeping stale captured values.
      Canvas(modifier = Modifier.fillMaxSize().pointerInput(places, s) {
        // A tap selects the first place whose rect, in map coordinates, contains it.
        detectTapGestures { tap: Offset ->
          val mx = (tap.x - fr) / s
          // Canvas pixels become map units: subtract the frame thickness, then divide by the
          // scale.
          val my = (tap.y - fr) / s
          // Place x and y are centres. On overlapping rects the earliest place in the list wins.
          val hit = places.firstOrNull { p -> mx in p.x - p.w / 2..p.x + p.w / 2 && my in p.y - p.h / 2..p.y + p.h / 2 }
          if (hit != null) { selected.value = hit }
        }
      }, onDraw = {
        val bevel = CornerRadius(8f * s)
        // Frame: drop shadow, outline and a gradient rim, then the dark screen area.
        drawRoundRect(
          color = Color.Black.copy(alpha = 0.30f),
          topLeft = Offset(0f, 1.5f * s), size = size, cornerRadius = bevel,
        )
        drawRoundRect(color = tint.outline, cornerRadius = bevel)
        val inset = 1.2f * s
        val fill = Rect(inset, inset, size.width - inset, size.height - inset)
        drawRoundRect(
          brush = Brush.verticalGradient(listOf(tint.rimTop, tint.rimBottom), startY = fill.top, endY = fill.bottom),
          topLeft = fill.topLeft, size = fill.size, cornerRadius = CornerRadius(7f * s),
        )
        val screen = Rect(fr, fr, size.width - fr, size.height - fr)
        drawRect(color = Color(0xFF3C7FC0), topLeft = screen.topLeft, size = screen.size)
        // Map backdrop, if loaded.
        bg?.let { drawImage(it, dstOffset = IntOffset(screen.left.toInt(), screen.top.toInt()), dstSize = IntSize(screen.width.toInt(), screen.height.toInt())) }
        // Focus ring around the selected place, or around the spot when nothing is selected.
        val sp = selected.value
        val px = sp?.x ?: f.x
        val py = sp?.y ?: f.y
        val pw = maxOf(sp?.w ?: f.w, 8f) * s
        val ph = maxOf(sp?.h ?: f.h, 8f) * s
        val focus = Offset(screen.left + px * s, screen.top + py * s)
        drawRoundRect(color = Color(0xFFFF8A1E).copy(alpha = alphaF),
          topLeft = Offset(focus.x - pw / 2, focus.y - ph / 2), size = Size(pw, ph),
          cornerRadius = CornerRadius(minOf(pw, ph) / 2), style = Stroke(1.6f * s))
        val cx = screen.left + f.x * s
        val cy = screen.top + f.y * s
        if (selectedSprite != null) {
          // The sprite is 24 map units square and centred horizontally. It sits with its bottom
          // 0.08 of its height below the spot.
          val iso = 24f * s
          val iso0 = IntOffset((cx - iso / 2).toInt(), (cy - 0.92f * iso).toInt())
          val isoW = iso.toInt()
          drawImage(selectedSprite, dstOffset = iso0, dstSize = IntSize(isoW, isoW))
        } else {
          drawCircle(color = Color(0xFFE83030), radius = 3f * s, center = Offset(cx, cy))
        }
      })
      // With nothing selected, the idle text is shown. If that is empty too, no label is drawn.
      val name = selected.value?.name ?: idle
      if (name.isNotEmpty()) {
        // Place label on a tab just above the top-left of the frame.
        Box(
          modifier = Modifier.offset { IntOffset((8f * s).toInt(), (-6f * s).toInt()) }
            .height(d.run { (13f * s).toDp() }),
          contentAlignment = Alignment.CenterStart,
        ) {
          // The tab is drawn before the text so it sits behind it, sized to the label's box.
          Canvas(modifier = Modifier.matchParentSize()) { drawXyTab(tint) }
          XyText(" $name ", 8f * s, Color.White, Color.Black, 0.7f * s, modifier = Modifier.padding(horizontal = d.run { (3f * s).toDp() }))
        }
      }
    }
}
