package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A background picture, and whether it is drawn tiled.
 */
class GameBackground(val image: ImageBitmap, val tiled: Boolean)
