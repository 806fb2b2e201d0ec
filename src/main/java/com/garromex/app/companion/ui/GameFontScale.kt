package com.garromex.app.companion.ui

/**
 * The horizontal scale the game's text is drawn at for [metrics]: the worn fonts are drawn at
 * their own width (GbaText's default), so labels measured with it match the drawn ones.
 */
fun gameFontScaleX(@Suppress("UNUSED_PARAMETER") metrics: GbaTextMetrics): Float = 1f
