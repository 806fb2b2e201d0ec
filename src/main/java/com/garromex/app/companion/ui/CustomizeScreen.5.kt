package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.LookPictureImage
import com.garromex.app.companion.ui.theme.LookSlot

/** Draws the preview inside one customize tile for each kind of wizard art. */
@Composable
private fun TileArt(art: WizardArt, metrics: GbaTextMetrics) {
    val gameColors = OptionColors.titleFill
    val label = OptionColors.label
    val headerFill = OptionColors.headerFill
    val divider = OptionColors.divider
    when (art) {
        is WizardArt.View -> AppViewPreview(art.view, Modifier.fillMaxSize())
        is WizardArt.Theme -> Box(
            modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // When themeSwatch returns null for this label, the box is drawn empty.
            themeSwatch(art.label)?.invoke()
        }
        is WizardArt.Font -> Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind { drawTitleFill(gameColors, metrics, this) },
            contentAlignment = Alignment.Center,
        ) {
            GbaText("Aa Bb 123", label, OptionColors.labelShadow, metrics, font = art.font)
        }
        is WizardArt.Size -> {
            // The factor is taken relative to the current text size, so every size tile shows its
            // option at the same ratio to the others whatever size is in use. For example, option
            // 1.5 with current 1.0 gives 1.875, and with current 1.5 gives 1.25.
            val sizeMetrics = rememberGbaTextMetrics(
                factor = art.size.factor / AppFonts.currentSize.factor * 1.25f,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind { drawSizeSample(gameColors, metrics, this) },
                contentAlignment = Alignment.Center,
            ) {
                // Only the sample text uses sizeMetrics. The backdrop keeps the base metrics, so
                // the tile frame stays the same across size options.
                GbaText("Aa", label, OptionColors.labelShadow, sizeMetrics)
            }
        }
        is WizardArt.Dark -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawDarkTile(art.setting, metrics.u.toPx())
        }
        is WizardArt.TabPlace -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawTabPlace(art, gameColors, divider, headerFill, metrics)
        }
        is WizardArt.TabSize -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawTabSize(art, gameColors, divider, headerFill, metrics)
        }
        is WizardArt.TabShow -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawTabShow(art, gameColors, label, headerFill, metrics)
        }
        is WizardArt.InGame -> if (art.gameColors) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawGameHues(metrics.u.toPx())
            }
        } else {
            Box(
                modifier = Modifier.fillMaxHeight().aspectRatio(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                themeSwatch(AppColors.chosen.label)?.invoke()
            }
        }
        is WizardArt.Background -> {
            // PICTURE reads the companion or the app slot depending on the tile. SAME_AS_APP
            // always reads the app slot. Any other choice has no slot and falls through to the
            // swatch.
            val slot = when (art.choice) {
                LookBackground.PICTURE ->
                    if (art.companion) LookSlot.COMPANION else LookSlot.APP
                LookBackground.SAME_AS_APP -> LookSlot.APP
                else -> null
            }
            // A null slot and a slot with no saved picture both leave picture null.
            val picture = slot?.let { CustomLook.own[it] }
            if (picture != null) {
                // A saved picture fills the tile; otherwise the chosen theme's swatch is shown.
                Box(
                    modifier = Modifier.fillMaxSize().clip(PixelRoundedShape(metrics.u * 3)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LookPictureImage(picture, grey = true)
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxHeight().aspectRatio(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    themeSwatch(AppColors.chosen.label)?.invoke()
                }
            }
        }
        is WizardArt.Tab -> {
            // Modern view shows glyph tiles, the classic view pixel icons.
            val modern = if (modernView) ModernGlyph.forTab(art.id) else null
            val icon = if (!modernView) TabIcons.forTab(art.id) else null
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Only one of modern and icon can be non-null, because both depend on modernView.
                // The HOME pixel icon is the fallback when neither exists. Any other id with no
                // glyph or icon leaves the tile empty.
                when {
                    modern != null -> ModernTile(
                        modern,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                    icon != null -> PixelArt(
                        icon.bitmap,
                        icon.palette,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                    art.id == "HOME" -> PixelIcon(
                        PixelIcons.home,
                        label,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                }
            }
        }
        is WizardArt.AddPicture -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawAddPicture(gameColors, label, metrics)
        }
        is WizardArt.Home -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawHome(art, gameColors, divider, headerFill, metrics)
        }
        is WizardArt.Battle -> BattleStylePreview(
            style = art.style,
            modifier = Modifier.fillMaxSize().clip(PixelRoundedShape(metrics.u * 3)),
        )
        is WizardArt.Library -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawLibrary(art, gameColors, divider, headerFill, metrics)
        }
        is WizardArt.MenuBar -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawMenuBar(art, gameColors, divider, headerFill, metrics)
        }
    }
}
