package com.garromex.app.companion.data

/**
 * A map's width, height and type.
 */
internal data class MapShape(
  val width: Int,
  val height: Int,
  val type: Int,
)
