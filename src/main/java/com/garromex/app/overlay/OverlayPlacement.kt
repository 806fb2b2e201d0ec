/*
 * Pairs an overlay box with a game box and a stacking flag.
 */
package com.garromex.app.overlay

data class OverlayPlacement(val overlay: Box, val game: Box, val onTop: Boolean)
