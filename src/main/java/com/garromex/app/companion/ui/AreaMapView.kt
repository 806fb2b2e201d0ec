package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps
import com.garromex.app.companion.data.AreaMarkers
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.gameCase
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/*
 * Area map surfaces: a zoomable floor-plan pane and a small HUD map.
 * A map tile is 16 px in the floor image and 4 px in the HUD image.
 */

/** The area holding the player's map, or null when it isn't worth
 * showing or doesn't contain the player's map. */
@Composable
fun rememberPlayerArea(snapshot: SnapshotView): AreaMap.Area? {
    val id = AreaMap.MapId(snapshot.mapGroup, snapshot.mapNum)
    val cached = AreaMaps.cachedArea(id)
    // Seeding from the cache avoids a null frame when the area is already known. The effect
    // reloads when the game or map changes.
    val area by produceState(cached, snapshot.game, id) {
        value = withContext(Dispatchers.IO) {
            AreaMaps.area(id)
        }
    }
    // Yields null while the area is unloaded, not worth showing, or doesn't contain the player's
    // map.
    return area?.takeIf { it.worthShowing && it.indexOf(id) >= 0 }
}

/** Whether the area map should show. With item markers on, an indoor
 * area with items left counts as something to find. Latch: once it has,
 * the map stays available until the player's map changes, so picking up
 * the last item can't close the map out from under you. */
@Composable
fun rememberShowsArea(area: AreaMap.Area?, snapshot: SnapshotView): Boolean {
    val id = AreaMap.MapId(snapshot.mapGroup, snapshot.mapNum)
    val itemable = area != null && !area.outdoor &&
        AreaMarkers.anyLeft(rememberAreaMarkers(id), snapshot.progress)
    // The latch is keyed on the map id, so it resets when the player's map changes.
    val latched = remember(id) { mutableStateOf(false) }
    // The effect only ever sets the latch. Losing the last item leaves it true.
    LaunchedEffect(id, itemable) { if (itemable) latched.value = true }
    val follow = AreaMapChoice.items && (itemable || latched.value)
    return AreaMapChoice.showsArea(area, id, follow)
}

@Composable
private fun rememberAreaImage(id: AreaMap.MapId): ImageBitmap? {
    // Seed from the cache so a floor's frame never flashes before its
    // bitmap is re-decoded.
    val cached = AreaMaps.cachedImage(id)
    val seed = cached?.imageBitmap()
    val image by produceState(seed, id) {
        value = withContext(Dispatchers.IO) { AreaMaps.image(id)?.imageBitmap() }
    }
    return image
}

/** Item markers for one map. Empty, and not loaded, while item
 * markers are off. */
@Composable
private fun rememberAreaMarkers(id: AreaMap.MapId): List<AreaMarkers.Marker> {
    val items = AreaMapChoice.items
    // The cached markers seed the state so a map revisit shows markers at once.
    val markers = remember(id) { mutableStateOf(AreaMaps.cachedMarkers(id)) }
    LaunchedEffect(id, items) {
        // Loading only runs while item markers are on. Turning them on later restarts this effect
        // and loads.
        if (items) markers.value = withContext(Dispatchers.IO) { AreaMaps.markers(id) }
    }
    // Returns empty while markers are off, even if the state still holds an earlier load.
    return if (items) markers.value else emptyList()
}

/** Marker fill tone for each marker kind. */
fun markerColor(kind: AreaMarkers.Kind): Color = when (kind) {
    AreaMarkers.Kind.BALL -> Color(0xFFE8442C)
    AreaMarkers.Kind.HIDDEN -> Color(0xFF38C8F0)
}

/** Shown name for a marker: the item name, marked "(hidden)" for hidden
 * items and "picked up" once collected. */
fun markerLabel(m: AreaMarkers.Marker, taken: Boolean): String = buildString {
    append(itemName(m.item))
    if (m.kind == AreaMarkers.Kind.HIDDEN) append(' ').append(tr("(hidden)"))
    if (taken) append(' ').append(tr("picked up"))
}

/** Scale and center-or-pan a floor image in the room — pure math, so
 * drawing and tap hit-testing share one placement. */
fun areaPlacement(
    room: Offset,
    imgW: Int,
    imgH: Int,
    scale: Float?,
    pan: Offset,
    focus: Offset?,
): AreaPlacement {
    // With no user zoom the image fits whole. A 1080 × 1920 room and a 320 × 480 image give
    // min(3.375, 4) = 3.375.
    val s = scale ?: minOf(room.x / imgW, room.y / imgH)
    val head = focus ?: Offset(imgW / 2f, imgH / 2f)
    return AreaPlacement(
        s,
        areaPlace(imgW * s, room.x, head.x * s, pan.x, scale == null),
        areaPlace(imgH * s, room.y, head.y * s, pan.y, scale == null),
    )
}

/** The area map pane: a title row with buttons, the zoomable floor map,
 * and floor tabs when the area has more than one floor. [snapshot]'s
 * player is the one avatar the map draws. */
@Composable
fun AreaMapPane(
    area: AreaMap.Area,
    snapshot: SnapshotView,
    onRegion: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val metrics = rememberGbaTextMetrics(1f)
    val u = metrics.u
    val playerId = AreaMap.MapId(snapshot.mapGroup, snapshot.mapNum)
    // When the player's map isn't in this area, the pane starts on the first floor.
    val floorIdx = remember(area) {
        mutableStateOf(area.indexOf(playerId).coerceAtLeast(0))
    }
    // Re-seat on the player's floor when the player's map changes.
    LaunchedEffect(playerId) {
        val idx = area.indexOf(playerId)
        // The pane only re-seats when the player's new map lies in this area. Otherwise the shown
        // floor stays.
        if (idx >= 0) floorIdx.value = idx
    }
    // Report the zoom level once it has settled; null follows the fit.
    val level = AreaMapChoice.zoom
    val zooming = level != null
    LaunchedEffect(level) {
        // Each new level cancels the pending delay, so only a level held for 600 ms is reported.
        delay(600L)
        AreaMapChoice.onZoomChange?.invoke(level)
    }
    // Pan resets to zero on a floor or area change.
    val pan = remember(floorIdx.value, area) { mutableStateOf(Offset.Zero) }
    val floor = area.floors[floorIdx.value]
    val onPlayer = floor.id == playerId
    // The live player position in image px (screen-down), any floor.
    val head = Offset(
        (snapshot.x + floor.originX) * 16 + 8f,
        (snapshot.y + floor.originY) * 16 + 8f,
    )
    // Gestures read the focus point fresh rather than restarting
    // whenever the avatar moves.
    val headFn = rememberUpdatedState(if (onPlayer) head else null)
    val image = rememberAreaImage(floor.id)
    // Item markers for this floor — empty unless item markers are on.
    val markers = rememberAreaMarkers(floor.id)
    // The tapped marker named in the title, if any. Cleared on floor change.
    val pickedItem = remember(floorIdx.value, area) {
        mutableStateOf<AreaMarkers.Marker?>(null)
    }
    // Per-game head art and cursor color; the cursor stands in when
    // the head art is missing.
    val style = MapLabelStyle.of(snapshot.game ?: activeGame)
    val headArt = regionMapBitmap(style.headAsset(snapshot.playerGender, snapshot.game))
    val headBitmap = remember(headArt) { headArt }
    val basePx = with(LocalDensity.current) { u.toPx() }

    // The stored zoom as a scale over the base pixel size, never below the fit.
    fun scaleIn(px: Float, fit: Float): Float? = AreaMapChoice.zoom?.let { max(it * px, fit) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4 * u),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4 * u),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The area name leads the row as the pane's title window;
            // its body names the tapped marker, else the floor label.
            OptionTitleWindow(
                gameCase(snapshot.location.mapSecName).ifEmpty { " " }, metrics, Modifier.weight(1f),
                title2 = pickedItem.value?.let { markerLabel(it, AreaMarkers.collected(it, snapshot.progress)) }
                    ?: floor.label.takeIf { it.isNotEmpty() },
            )
            // While another floor is shown, ME returns to the player's floor.
            if (!onPlayer) OptionButton(tr("ME"), metrics, onClick = {
                val idx = area.indexOf(playerId)
                if (idx >= 0) floorIdx.value = idx
            }, value = true)
            OptionButton(tr("REGION MAP"), metrics, onClick = onRegion)
            // One tap zooms to 1×, the next back to the fit. The
            // magnifier icon flips with the state, so the glyph always
            // names the action the tap performs.
            val zoomMetrics = rememberGbaTextMetrics()
            OptionButton(
                null, zoomMetrics, onClick = {
                    AreaMapChoice.zoom = if (zooming) null else 1f
                    pan.value = Offset.Zero
                },
                contentDescription = tr("ZOOM"),
                iconLayers = if (zooming) PixelIcons.zoomOut else PixelIcons.zoomIn,
            )
        }
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .clip(PixelRoundedShape(2 * u)).background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Until the floor bitmap loads, only the black box shows and taps do nothing.
            if (image != null) Canvas(
                modifier = Modifier.fillMaxSize()
                    .pointerInput(image, floorIdx.value, markers) {
                        // A tap picks the marker under it, or clears the pick.
                        detectTapGestures { tap ->
                            val room = Offset(size.width.toFloat(), size.height.toFloat())
                            // The fit is recomputed per tap because the canvas size can change
                            // between taps.
                            val fit = minOf(room.x / image.width, room.y / image.height)
                            val z = scaleIn(basePx, fit)
                            // This is the same placement the canvas draws with, so a tap hits what
                            // is drawn.
                            val place = areaPlacement(room, image.width, image.height, z, pan.value, headFn.value)
                            val tile = place.tileAt(tap)
                            // Tiles from the placement are in image space. Markers are stored
                            // map-local, so the floor origin is subtracted.
                            pickedItem.value = AreaMarkers.hit(markers, tile.x - floor.originX, tile.y - floor.originY)
                        }
                    }
                    .pointerInput(image, floorIdx.value) {
                        // Pinch-zoom and pan, anchored on the gesture centroid.
                        detectTransformGestures { centroid, gesture, factor, _ ->
                            val room = Offset(size.width.toFloat(), size.height.toFloat())
                            val fit = minOf(room.x / image.width, room.y / image.height)
                            val z0 = scaleIn(basePx, fit)
                            val s0 = z0 ?: fit
                            val z = (s0 * factor).coerceIn(fit, basePx * MAX_ZOOM)
                            // Pinching out to the fit releases the user zoom.
                            if (z <= fit * (1 + 1e-3f) && s0 * factor <= fit) {
                                AreaMapChoice.zoom = null; pan.value = Offset.Zero; return@detectTransformGestures
                            }
                            val head = headFn.value ?: Offset(image.width / 2f, image.height / 2f)
                            // With no user zoom the image is centered and the stored pan is
                            // ignored, so the start position is measured with zero pan.
                            val u0 = areaPlace(image.width * s0, room.x, head.x * s0, if (z0 == null) 0f else pan.value.x, z0 == null)
                            val v0 = areaPlace(image.height * s0, room.y, head.y * s0, if (z0 == null) 0f else pan.value.y, z0 == null)
                            // The pinch keeps the image point under the centroid fixed: the new
                            // start is the centroid minus its old distance times the scale ratio,
                            // plus the drag. With u0 = 0, centroid 100 and m = 2, u1 = -100, and
                            // image point 50 (at s0 = 2) lands at -100 + 50 × 4 = 100 again.
                            val m = z / s0
                            val u1 = centroid.x - (centroid.x - u0) * m + gesture.x
                            val v1 = centroid.y - (centroid.y - v0) * m + gesture.y
                            // The stored zoom is relative to basePx, so 1f means one image pixel
                            // per text unit.
                            AreaMapChoice.zoom = z / basePx
                            // Pan is stored relative to centering on the focus. When the player
                            // moves, the view follows them and keeps the user's offset.
                            pan.value = Offset(
                                areaPan(image.width * z, room.x, head.x * z, u1),
                                areaPan(image.height * z, room.y, head.y * z, v1),
                            )
                        }
                    },
            ) {
                val coverFit = min(size.width / image.width, size.height / image.height)
                val screen = Offset(size.width, size.height)
                val z = scaleIn(basePx, coverFit)
                val place = areaPlacement(screen, image.width, image.height, z, pan.value, headFn.value)
                val s = place.s
                val left = place.left
                val top = place.top
                val w = image.width * s
                val h = image.height * s
                drawImage(
                    image,
                    dstOffset = IntOffset(left.toInt(), top.toInt()),
                    dstSize = IntSize(w.toInt(), h.toInt()),
                    filterQuality = FilterQuality.None,
                )
                // Markers and the head never shrink below their 1× size, even when the fitted
                // image is drawn smaller.
                val markerPx = max(s, basePx)
                for (m in markers) {
                    val cx = left + ((m.x + floor.originX) * 16 + 8) * s
                    val cy = top + ((m.y + floor.originY) * 16 + 8) * s
                    drawMarker(m.kind, cx, cy, markerPx, AreaMarkers.collected(m, snapshot.progress))
                }
                // The head sits at the player's map position — hidden
                // while the view is on another floor, where the
                // avatar would lie about where the player is.
                if (onPlayer) drawHead(headBitmap, left + head.x * s, top + head.y * s, markerPx, style.cursorColor)
            }
        }
        // Tabs only show when there is a choice of floor.
        if (area.floors.size > 1) {
            // Floor tabs; the strip scrolls horizontally when the tabs
            // outgrow the width.
            val stripMetrics = rememberGbaTextMetrics()
            val stripState = rememberScrollState()
            BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Equal cells share the strip's width, clamped between
                // FLOOR_MIN_W and FLOOR_MAX_W units, so a two-floor
                // building centers instead of stretching its buttons.
                val gap = 3 * u
                // Example: 360 units of width, three floors and a 3-unit gap give 118 per cell,
                // clamped to FLOOR_MAX_W.
                val idealCell = (maxWidth - gap * (area.floors.size - 1)) / area.floors.size
                val cell = idealCell.coerceIn(FLOOR_MIN_W * u, FLOOR_MAX_W * u)
                val stride = with(LocalDensity.current) { (cell + gap).roundToPx() }
                val stripWidth = constraints.maxWidth
                LaunchedEffect(floorIdx.value, stride) {
                    // Bring the selected tab to the middle of the strip.
                    stripState.animateScrollTo(floorIdx.value * stride - (stripWidth - stride) / 2)
                }
                Row(
                    Modifier.horizontalScroll(stripState),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    area.floors.forEachIndexed { i, f ->
                        OptionButton(
                            f.label, stripMetrics, onClick = { floorIdx.value = i },
                            modifier = Modifier.width(cell).heightIn(min = FLOOR_MIN_H * u),
                            value = i == floorIdx.value,
                            iconLayers = PixelIcons.pin.takeIf { f.id == playerId },
                            maxLines = 4,
                        )
                    }
                }
            }
        }
    }
}

/** Offset of a floor image along one axis: centered when it fits or
 * when fitted, else centered on the focus plus pan, kept inside the room. */
private fun areaPlace(len: Float, room: Float, focus: Float, pan: Float, fitted: Boolean): Float =
    if (!fitted && !(len <= room)) (room / 2 - focus + pan).coerceIn(room - len, 0f) else (room - len) / 2

/** The pan that puts a floor image at [start] along one axis, relative
 * to centering on the focus; zero when the image fits. */
private fun areaPan(len: Float, room: Float, focus: Float, start: Float): Float =
    if (!(len <= room)) start.coerceIn(room - len, 0f) - (room / 2 - focus) else 0f

/** Draws a marker's pixel art centered on ([cx], [cy]), faded once taken. */
private fun DrawScope.drawMarker(kind: AreaMarkers.Kind, cx: Float, cy: Float, px: Float, taken: Boolean) {
    val art = if (kind == AreaMarkers.Kind.BALL) PixelIcons.itemBall else PixelIcons.hiddenItem
    // K dark, F the kind's color, H white; any other character stays clear.
    val palette = mapOf('K' to Color(0xFF181818), 'F' to markerColor(kind), 'H' to Color.White)
    // Each art pixel is a whole number of screen pixels, at least one, so rows draw without gaps
    // or blur.
    val step = floor(px).coerceAtLeast(1f)
    // The widest row sets the width, so ragged rows still center.
    val artW = art.maxOf { it.length }
    // Flooring the corner keeps the art on whole pixels.
    val left = floor(cx - artW * step / 2f)
    val top = floor(cy - art.size * step / 2f)
    val alpha = if (taken) MARKER_TAKEN_ALPHA else 1f
    art.forEachIndexed { row, line ->
        line.forEachIndexed { col, c ->
            palette[c]?.let { drawRect(it, Offset(col * step + left, row * step + top), Size(step, step), alpha) }
        }
    }
}

/** Draws the player's head centered on ([cx], [cy]), or the map cursor
 * when there is no head art. */
private fun DrawScope.drawHead(head: ImageBitmap?, cx: Float, cy: Float, px: Float, cursor: Color) {
    if (head != null) {
        val w = head.width * px
        val h = head.height * px
        drawImage(
            head,
            dstOffset = IntOffset((cx - w / 2).toInt(), (cy - h / 2).toInt()),
            dstSize = IntSize(w.toInt(), h.toInt()),
            filterQuality = FilterQuality.None,
        )
    } else {
        // The cursor box spans 16 units of [px], one pane tile.
        val r = 8 * px
        drawMapCursor((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt(), 1f, 1f, false, cursor)
    }
}

/** A small map of the player's current map, [width] × [height] units
 * of [unit], following the player where the image overflows. Draws
 * nothing until the map's image is available. */
@Composable
fun HudAreaMap(
    snapshot: SnapshotView,
    width: Int,
    height: Int,
    unit: Dp,
    modifier: Modifier = Modifier,
) {
    val id = AreaMap.MapId(snapshot.mapGroup, snapshot.mapNum)
    val seed = AreaMaps.cachedMiniImage(id)?.imageBitmap()
    val loaded by produceState(seed, id) {
        value = withContext(Dispatchers.IO) { AreaMaps.miniImage(id)?.imageBitmap() }
    }
    // The HUD composes nothing until its mini image exists.
    val image = loaded ?: return
    // The HUD only reads a cached area. Until one is cached, the origin is 0 and positions are
    // map-local.
    val floor = AreaMaps.cachedArea(id)?.floors?.firstOrNull { it.id == id }
    val originX = floor?.originX ?: 0
    val originY = floor?.originY ?: 0
    val markers = rememberAreaMarkers(id)
    val style = MapLabelStyle.of(snapshot.game ?: activeGame)
    val headArt = regionMapBitmap(style.headAsset(snapshot.playerGender, snapshot.game))
    val headBitmap = remember(headArt) { headArt }
    Box(
        modifier = modifier.size(width * unit, height * unit)
            .clip(PixelRoundedShape(2 * unit)).background(Color.Black),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val px = unit.toPx()
            val w = image.width * px
            val h = image.height * px
            // This is half of a 4 px HUD tile.
            val half = 4 / 2f
            val headX = ((snapshot.x + originX) * 4 + half) * px
            val headY = ((snapshot.y + originY) * 4 + half) * px

            // Centered when the image fits, else centered on the player
            // and kept inside the room.
            fun place(len: Float, room: Float, focus: Float): Float =
                if (len <= room) (room - len) / 2 else (room / 2 - focus).coerceIn(room - len, 0f)

            // Snapped to whole image pixels.
            val left = (place(w, size.width, headX) / px).toInt() * px
            val top = (place(h, size.height, headY) / px).toInt() * px
            drawImage(
                image,
                dstOffset = IntOffset(left.toInt(), top.toInt()),
                dstSize = IntSize(w.toInt(), h.toInt()),
                filterQuality = FilterQuality.None,
            )
            for (m in markers) {
                val cx = left + ((m.x + originX) * 4 + half) * px
                val cy = top + ((m.y + originY) * 4 + half) * px
                val alpha = if (AreaMarkers.collected(m, snapshot.progress)) MARKER_TAKEN_ALPHA else 1f
                // A 5 × 5 dark square under a 3 × 3 fill leaves a one-pixel outline.
                drawRect(Color(0xFF181818), Offset(cx - 2.5f * px, cy - 2.5f * px), Size(5 * px, 5 * px), alpha)
                drawRect(markerColor(m.kind), Offset(cx - 1.5f * px, cy - 1.5f * px), Size(3 * px, 3 * px), alpha)
            }
            drawHead(headBitmap, left + headX, top + headY, px, style.cursorColor)
        }
    }
}

/** Highest zoom level, over the base pixel size. */
private const val MAX_ZOOM = 4f

/** Narrowest floor tab, in text units. */
private const val FLOOR_MIN_W = 40

/** Widest floor tab, in text units; a short stack of floors centers
 * instead of stretching its buttons corner to corner. */
private const val FLOOR_MAX_W = 72

/** Shortest floor tab, in text units. */
private const val FLOOR_MIN_H = 26

/** Alpha of a marker whose item was picked up. */
private const val MARKER_TAKEN_ALPHA = 0.35f
