package com.garromex.app

import androidx.compose.ui.graphics.ImageBitmap

/** One party slot in a widget glance: the icon, the level, and whether it is an egg. */
class GlanceMon(val icon: ImageBitmap?, val level: Int, val egg: Boolean)
