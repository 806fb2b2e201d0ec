package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.MapTiles
import com.garromex.app.companion.data.PcTownMap
import com.garromex.app.companion.data.RegionMapModel
import com.garromex.app.companion.data.RomRegionMap
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activeRegionMap
import com.garromex.app.companion.data.gameCase
import com.garromex.app.companion.data.isDsGame
import com.garromex.app.companion.i18n.tr
import kotlin.math.max
import kotlin.math.min

/**
 * The companion's MAP page: the area map where [AreaMapChoice] shows the player's area, else the
 * running game's region map ([activeRegionMap]) with the player's place marked and named. A tap
 * on the map, or a line of the PLACES list, selects a place ([MapSelection]); where the game's
 * region tables are not in the tree the page says so.
 */
@Composable
internal fun MapScreen(snapshot: SnapshotView, modifier: Modifier = Modifier) {
    val m = rememberGbaTextMetrics()
    val area = rememberPlayerArea(snapshot)
    val showsArea = rememberShowsArea(area, snapshot)
    if (area != null && showsArea) {
        AreaMapPane(area, snapshot, onRegion = { AreaMapChoice.showRegion(area) }, modifier)
        return
    }
    // Read again when the game, a ROM-decoded map or the PC town map changes.
    val read = remember(snapshot.game, RomRegionMap.current, PcTownMap.version) { readRegionMap() }
    val model = read.model
    var picked by remember(model) { mutableStateOf<MapSelection?>(null) }
    var places by remember(model) { mutableStateOf(false) }
    val here = model?.selection(snapshot.regionMapSectionId)
    val region = (picked ?: here)?.region ?: 0
    val style = MapLabelStyle.of(snapshot.game ?: activeGame)
    val mini = MiniMap(
        model, regionMapBitmap(model?.bgNames?.getOrNull(region)),
        // The label styles are the Game Boy and GBA games' heads; a DS map takes the cursor.
        regionMapBitmap(style.headAsset(snapshot.playerGender, snapshot.game).takeUnless { snapshot.game.isDsGame() }),
        style.cursorColor, true, null,
    )
    Column(modifier.fillMaxSize().testTag("map-page"), verticalArrangement = Arrangement.spacedBy(4 * m.u)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4 * m.u), verticalAlignment = Alignment.CenterVertically) {
            // The player's place names the page; a selected other place stands beside it.
            OptionTitleWindow(
                gameCase(snapshot.location.mapSecName).ifEmpty { " " }, m, Modifier.weight(1f),
                title2 = picked?.takeIf { it.mapsec != here?.mapsec }?.let { gameCase(it.name) },
            )
            if (model != null) OptionButton(if (places) tr("MAP") else tr("PLACES"), m, onClick = { places = !places })
            // Back to the area map the REGION MAP button left.
            if (area != null) OptionButton(tr("AREA MAP"), m, onClick = { AreaMapChoice.showArea(area) })
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                read.missing -> CompanionNotice(tr("The game's region map is not read."), m)
                model == null -> CompanionNotice(tr("No region map is read for this game."), m)
                places -> PlacesList(model, m) { id ->
                    picked = model.selection(id)
                    places = false
                }
                else -> RegionMapBox(mini, region, here, snapshot.regionMapTile, picked, m) { id -> picked = model.selection(id) }
            }
        }
    }
}

/** The running game's region map; [missing] when the tables it is built from are not in the tree. */
internal class RegionMapRead(val model: RegionMapModel?, val missing: Boolean)

internal fun readRegionMap(): RegionMapRead = try {
    RegionMapRead(activeRegionMap(), false)
} catch (e: UninitializedPropertyAccessException) {
    // The built-in layouts and images of many games are lateinit (AbsentTables.kt).
    RegionMapRead(null, true)
}

/** Section [mapsec] of this map as a [MapSelection]: its box on its region's grid, or else the grid
 *  cells that hold it; null for a section the map does not name. */
internal fun RegionMapModel.selection(mapsec: Int): MapSelection? {
    val sec = mapSecData[mapsec] ?: return null
    val region = sec.region.coerceAtLeast(0)
    val layout = regionLayouts.getOrNull(region)
    val offX = layout?.offX ?: 0
    val offY = layout?.offY ?: 0
    val tiles = when {
        sec.region < 0 -> emptyList()
        sec.w > 0 && sec.h > 0 -> listOf(MapTiles(offX + sec.x, offY + sec.y, sec.w, sec.h))
        layout == null -> emptyList()
        else -> (0 until layout.h).flatMap { y ->
            (0 until layout.w).mapNotNull { x ->
                MapTiles(offX + x, offY + y, 1, 1).takeIf { pick(region, offX + x, offY + y)?.mapsec == mapsec }
            }
        }
    }
    return MapSelection(region, tiles, sec.name, null, mapsec)
}

/** The named places of [model], in id order; a tap selects one. */
@Composable
private fun PlacesList(model: RegionMapModel, m: GbaTextMetrics, onPick: (Int) -> Unit) {
    val ids = remember(model) { model.mapSecData.filterValues { it.name.isNotBlank() }.keys.sorted() }
    OptionListWindow(m, Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().testTag("map-places")) {
            items(ids) { id ->
                OptionLine(gameCase(model.mapSecData.getValue(id).name), null, false, m) { onPick(id) }
            }
        }
    }
}

/**
 * The region map picture of [mini] fitted into the page, the [picked] place framed and the player
 * marked: on [hereTile] (map cells, where the reader gives one) or in the middle of [here]'s box, by
 * the head art where there is one, else by the cursor. A tap selects the section under it.
 */
@Composable
internal fun RegionMapBox(
    mini: MiniMap,
    region: Int,
    here: MapSelection?,
    hereTile: Pair<Int, Int>?,
    picked: MapSelection?,
    m: GbaTextMetrics,
    onPick: (Int) -> Unit,
) {
    val model = mini.model
    val image = mini.bitmap
    Box(
        Modifier.fillMaxSize().clip(PixelRoundedShape(2 * m.u))
            .background(if (mini.black) Color.Black else Color.Transparent).testTag("region-map"),
        contentAlignment = Alignment.Center,
    ) {
        if (!mini.drawn || model == null || image == null) {
            GbaText(tr("The region map's picture is not read yet."), OptionColors.label, OptionColors.labelShadow, m,
                Modifier.padding(m.u * 4), maxLines = 3)
            return@Box
        }
        val tile = model.tilesPerBlk
        val sound = LocalClickSound.current
        val tap = rememberUpdatedState<(Int, Int) -> Unit> { x, y -> model.pick(region, x, y)?.let { onPick(it.mapsec) } }
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The picture fitted whole; the canvas covers just the picture, so a tap is read in its pixels.
            val fit = min(constraints.maxWidth.toFloat() / image.width, constraints.maxHeight.toFloat() / image.height)
            val d = LocalDensity.current
            Canvas(
                Modifier.size(with(d) { (image.width * fit).toDp() }, with(d) { (image.height * fit).toDp() })
                    .pointerInput(model, region, image) {
                        val s = size.width.toFloat() / image.width
                        regionMapTap(sound, IntRect(0, 0, image.width, image.height), s, 0, tile, s, 0, tap)
                    },
            ) {
                val s = size.width / image.width
                drawImage(image, dstSize = IntSize(size.width.toInt(), size.height.toInt()), filterQuality = FilterQuality.None)
                val t = tile * s
                val line = max(1f, s)
                picked?.takeIf { it.region == region }?.tiles?.forEach {
                    drawMapCursor((it.x * t).toInt(), (it.y * t).toInt(), ((it.x + it.w) * t).toInt(), ((it.y + it.h) * t).toInt(),
                        line, 1f, false, mini.cursor)
                }
                val at = hereTile?.let { (x, y) -> Offset(((x + 0.5f) * tile + model.playerXOff) * s, ((y + 0.5f) * tile + model.playerYOff) * s) }
                    ?: here?.takeIf { it.region == region }?.tiles?.firstOrNull()?.let {
                        Offset((it.x + it.w / 2f) * t, (it.y + it.h / 2f) * t)
                    }
                val head = mini.head
                if (at != null && head != null) drawImage(
                    head,
                    dstOffset = IntOffset((at.x - head.width * s / 2).toInt(), (at.y - head.height * s / 2).toInt()),
                    dstSize = IntSize((head.width * s).toInt(), (head.height * s).toInt()),
                    filterQuality = FilterQuality.None,
                ) else if (at != null) {
                    drawMapCursor((at.x - t / 2).toInt(), (at.y - t / 2).toInt(), (at.x + t / 2).toInt(), (at.y + t / 2).toInt(), line, 1f, true, mini.cursor)
                }
            }
        }
    }
}

/**
 * The region-map picture [name] (a map, a head or a cursor of the game's art, under regionmap/),
 * from the active kit or the art cut from the ROM; null while there is none.
 */
@Composable
internal fun regionMapBitmap(name: String?): ImageBitmap? {
    val generation = rememberArtGeneration()
    return remember(name, generation) { name?.let { GameArt.get("regionmap/$it.png") } }
}

/**
 * The map cursor over the box [left]..[right] x [top]..[bottom]: a frame [stroke] pixels wide in
 * [color], or the box [filled], at [alpha].
 */
internal fun DrawScope.drawMapCursor(
    left: Int, top: Int, right: Int, bottom: Int,
    stroke: Float, alpha: Float, filled: Boolean, color: Color,
) {
    val size = Size((right - left).toFloat(), (bottom - top).toFloat())
    val at = Offset(left.toFloat(), top.toFloat())
    if (filled) drawRect(color, at, size, alpha)
    else drawRect(color, Offset(at.x + stroke / 2, at.y + stroke / 2), Size(size.width - stroke, size.height - stroke), alpha, Stroke(stroke))
}
