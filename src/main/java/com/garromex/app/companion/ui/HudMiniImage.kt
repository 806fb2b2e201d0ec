package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps

/** The minimap inset as an image: the miniature for [id], or null where
 *  none exists or it fails to load. */
fun hudMiniImage(id: AreaMap.MapId): ImageBitmap? =
    runCatching { AreaMaps.miniImage(id)?.imageBitmap() }.getOrNull()
