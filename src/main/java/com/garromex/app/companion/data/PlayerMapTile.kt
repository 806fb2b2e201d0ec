package com.garromex.app.companion.data

import kotlin.Pair

/** The trainer's map cell within the zone's tiles, rather than the zone's top-left. */
object PlayerMapTile {
  private var lastTile: Pair<Int, Int>? = null
  private var lastMapsec = -1

  /** On outdoor maps the position is scaled into the zone's tiles and clamped to them; elsewhere the last tile is kept while it lies in the same zone, else the zone's top-left. */
  fun of(model: RegionMapModel, mapsec: Int, x: Int, y: Int, mapW: Int, mapH: Int, mapType: Int): Pair<Int, Int>? {
    val tiles = model.tilesOf(mapsec).firstOrNull() ?: return null
    if (mapType in OUTDOOR_MAP_TYPES && mapW > 0 && mapH > 0) {
      // maxOf(1, …) avoids division by zero on maps smaller than the zone; e.g. mapW 40, tiles.w
      // 4, x 25 gives tx 2.
      val tx = (x / maxOf(1, mapW / tiles.w)).coerceAtMost(tiles.w - 1).coerceAtLeast(0)
      val ty = (y / maxOf(1, mapH / tiles.h)).coerceAtMost(tiles.h - 1).coerceAtLeast(0)
      return ((tiles.x + tx) to (tiles.y + ty)).also { lastMapsec = mapsec; lastTile = it }
    }
    // Reused only for the same mapsec while still inside its tiles.
    lastTile?.let { if (mapsec == lastMapsec && it in tiles) return it }
    return tiles.x to tiles.y
  }
}
