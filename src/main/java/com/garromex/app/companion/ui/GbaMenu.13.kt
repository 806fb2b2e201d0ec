package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.battleRevolution
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.data.isHgss
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.LookBackdrop
import com.garromex.app.companion.ui.theme.rememberGameBackground
import kotlin.math.max

private val HGSS_BACKDROP = Color(0xFF8ADBDB)

/** The backdrop behind a game's screens: the PBR backdrop on Battle
 * Revolution, a hand-drawn one for 3DS games with their own look, a flat
 * tone for Heart Gold and Soul Silver, a party pattern for DS games,
 * otherwise the game's background image. A game with no background draws
 * nothing. */
@Composable
fun GameBackdrop(game: GameKind, modifier: Modifier = Modifier.fillMaxSize()) {
    // A look's own backdrop, when it draws one, replaces everything below.
    if (LookBackdrop(true, modifier, OptionColors.backdropScrim)) return
    // The modern look draws its own backdrop, except for 3DS games with
    // their own look and in Battle Revolution.
    val ownLook = isN3ds(game) && CompanionSkins.n3dsOwnLook
    // This returns before the wash and dim are built, so the modern backdrop never gets them.
    if (ModernView && !ownLook && !battleRevolution) {
        ModernBackdrop(modifier)
        return
    }
    // The theme's ambience dims the whole backdrop and the active game's
    // wash tints it. Game Boy games get a fixed, heavier dim whenever the
    // ambience is on.
    var scrim = OptionColors.backdropScrim
    // This replaces the theme's amount outright, but only when the ambience is on at all.
    if (scrim > 0f && isGameBoyGame(game)) scrim = 0.9f
    val wash = AppColors.theme.gameWash
    // The draw layer is only added when there is a wash or a dim to draw.
    val backgroundModifier = if (scrim > 0f || wash != null) {
        modifier.drawWithContent {
            // The game's image is drawn first so the wash and dim below apply on top of it.
            drawContent()
            // The wash multiplies before the dim is laid over, so the tint is darkened along with
            // the image.
            if (wash != null) drawRect(wash, blendMode = BlendMode.Multiply)
            if (scrim > 0f) drawRect(NIGHT.copy(alpha = scrim))
        }
    } else modifier
    if (battleRevolution) {
        Box(backgroundModifier, contentAlignment = Alignment.TopStart) { PbrBackdrop() }
        return
    }
    // 3DS games with their own look get a hand-drawn backdrop tinted per game.
    if (ownLook) {
        Box(backgroundModifier, contentAlignment = Alignment.TopStart) { XyBackdrop(tint = XyTint.forGame(game)) }
        return
    }
    // Heart Gold and Soul Silver get a flat signature tone.
    if (isHgss(game)) {
        Canvas(backgroundModifier) { drawRect(HGSS_BACKDROP) }
        return
    }
    // DS games get a composed party pattern.
    dsPartyPattern(game)?.let { base ->
        DsBackdrop(base, backgroundModifier, 0f)
        return
    }
    val backdrop = rememberGameBackground(game) ?: return
    if (backdrop.tiled) {
        Canvas(backgroundModifier) {
            // Tiles scale up by whole steps of 240 px of canvas width.
            val scale = max(1, (size.width / 240f).toInt())
            val tile = backdrop.image.width * scale
            // The last row and column start inside the canvas and may run past its edge, so no gap
            // is left.
            for (y in 0 until size.height.toInt() step tile) {
                for (x in 0 until size.width.toInt() step tile) {
                    drawImage(
                        image = backdrop.image,
                        dstOffset = IntOffset(x, y),
                        dstSize = IntSize(tile, backdrop.image.height * scale),
                        filterQuality = FilterQuality.None,
                    )
                }
            }
        }
    } else {
        // Crop fills the whole area, trimming overflow, and no filtering keeps pixel art sharp.
        Image(
            backdrop.image,
            null,
            backgroundModifier,
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * The whole-app backdrop drawn behind the pages. [double] is passed on to
 * the backdrop page.
 */
@Composable
fun AppBackdrop(double: Boolean = false) {
    AppBackdropPage(double)
}
