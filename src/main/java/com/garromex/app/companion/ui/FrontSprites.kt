package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.RomArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The front sprite of [species] from the ROM's dex [tables] ([shiny]: the hunt sprite, the shiny
 * one where the tables have it). A sprite already decoded shows at once; otherwise it is decoded
 * off the main thread and null stands until then, or when the ROM has none.
 */
@Composable
fun rememberFrontSprite(tables: PokedexTables, species: Int, shiny: Boolean): ImageBitmap? {
    val cached = if (shiny) PokedexSource.cachedHuntSprite(tables, species)
    else PokedexSource.cachedFrontSprite(tables, species)
    val sprite by produceState(cached?.let(::frontBitmap), tables, species, shiny) {
        value = cached?.let(::frontBitmap)
        if (value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            runCatching {
                if (shiny) PokedexSource.huntSprite(tables, species)
                else PokedexSource.frontSprite(tables, species)
            }.getOrNull()?.let(::frontBitmap)
        }
    }
    return sprite
}

private fun frontBitmap(image: RomArt.Image): ImageBitmap = imageBitmapOf(image.argb, image.width, image.height)
