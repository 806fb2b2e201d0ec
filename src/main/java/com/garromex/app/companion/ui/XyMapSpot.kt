package com.garromex.app.companion.ui

/** A map asset with an optional [pin], the map's size (mapW x mapH) and the spot's box on it. */
data class XyMapSpot(
    val asset: String,
    val pin: String?,
    val mapW: Int,
    val mapH: Int,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
