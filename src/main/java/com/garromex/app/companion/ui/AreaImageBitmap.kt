package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.AreaMaps

/** A map's complete image as a bitmap, or null where none exists or it
 *  fails to load. */
fun areaImageBitmap(id: AreaMap.MapId): ImageBitmap? =
    runCatching { AreaMaps.image(id)?.imageBitmap() }.getOrNull()
