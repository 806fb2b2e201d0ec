package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp

/**
 * An item's icon from the art cut from the game ([asset], a path as [com.garromex.app.companion.data.spriteAsset]
 * gives it), drawn [size] square without smoothing. While the icon is not cut (or there is no
 * asset) nothing is drawn, except an empty square of the same size when [reserveSlot] is set.
 */
@Composable
fun ItemIcon(asset: String?, size: Dp, modifier: Modifier = Modifier, reserveSlot: Boolean = false) {
    val generation = rememberArtGeneration()
    val art = remember(asset, generation) { asset?.let { GameArt.get(it) } }
    when {
        art != null -> Image(art, null, modifier.size(size), filterQuality = FilterQuality.None)
        reserveSlot -> Spacer(modifier.size(size))
    }
}
