package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.MonView
import kotlinx.coroutines.delay

/** Pokémon pictures by species that a look shows in place of the game's icons; null where the
 *  game's own icons are drawn. */
val localPokemonPictures = staticCompositionLocalOf<((Int) -> ImageBitmap?)?> { null }

/** Time each of an icon's two frames shows while it animates. */
private const val ICON_FRAME_MS = 250L

/**
 * A species icon from [asset] (an art path), square at [size]: the icon sheet's first frame (its
 * top square), drawn without filtering. Nothing is drawn while the picture is missing.
 */
@Composable
fun SpeciesIcon(asset: String?, size: Dp, modifier: Modifier = Modifier) {
    IconFrame(asset, size, modifier, frame = 0)
}

/**
 * The icon of [mon] at [size]: the look's picture of its species when [localPokemonPictures]
 * gives one (not for eggs), else its game icon, which steps between its two frames when [animate].
 */
@Composable
fun MonIcon(mon: MonView, size: Dp, modifier: Modifier = Modifier, animate: Boolean = false) {
    val picture = localPokemonPictures.current
        ?.takeIf { !mon.isEgg && mon.species > 0 }
        ?.let { pictures -> remember(mon.species) { pictures(mon.species) } }
    if (picture != null) {
        Canvas(modifier.size(size)) {
            drawImage(picture, dstSize = IntSize(this.size.width.toInt(), this.size.height.toInt()),
                filterQuality = FilterQuality.None)
        }
        return
    }
    var frame by remember { mutableIntStateOf(0) }
    if (animate) LaunchedEffect(Unit) {
        while (true) { delay(ICON_FRAME_MS); frame = 1 - frame }
    }
    IconFrame(mon.iconAsset, size, modifier, if (animate) frame else 0)
}

/** One square frame of an icon sheet (frames stacked downward), scaled to [size]. */
@Composable
private fun IconFrame(asset: String?, size: Dp, modifier: Modifier, frame: Int) {
    val generation = rememberArtGeneration()
    val sheet = remember(asset, generation) { asset?.let { GameArt.get(it) } }
    Canvas(modifier.size(size)) {
        val image = sheet ?: return@Canvas
        val side = image.width
        // A sheet with a single square holds one frame only.
        val top = if (image.height >= 2 * side) frame * side else 0
        drawImage(
            image,
            srcOffset = IntOffset(0, top),
            srcSize = IntSize(side, minOf(side, image.height)),
            dstSize = IntSize(this.size.width.toInt(), this.size.height.toInt()),
            filterQuality = FilterQuality.None,
        )
    }
}
