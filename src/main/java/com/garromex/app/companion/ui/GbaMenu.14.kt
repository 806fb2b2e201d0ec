package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.LookBackdrop


/**
 * App backdrop: the look-picture backdrop if one is shown, else the modern
 * backdrop, else the daisy backdrop outside palette-gen mode. In palette-gen
 * mode it paints two-colour stripes tinted by the theme's game wash.
 */
@Composable
private fun AppBackdropPage(overlay: Boolean) {
    // Look-picture mode: the chosen image is the page backdrop.
    if (LookBackdrop(themed = OptionColors.inGame, scrim = OptionColors.backdropScrim)) return
    // Modern-GBA view mode.
    if (modernView) { ModernBackdrop(); return }
    // Outside palette-gen mode the daisy backdrop is used.
    if (!OptionColors.inGame) { DaisyBackdrop(overlay); return }
    // Palette-gen mode: fixed stripe colours tinted by the theme's game wash.
    val metrics = rememberGbaTextMetrics()
    val a = appBackdropPageWashed(AppColors.theme.gameWash, Color(0xFF4AADA5))
    val b = appBackdropPageWashed(AppColors.theme.gameWash, Color(0xFF398C8C))
    // A positive backdrop scrim pulls both stripe colours toward NIGHT.
    val darken = OptionColors.backdropScrim
    // Only a positive scrim tints; at 0.5 each channel sits halfway to NIGHT.
    val aa = if (darken > 0f) lerp(a, NIGHT, darken) else a
    val bg2 = if (darken > 0f) lerp(b, NIGHT, darken) else b
    Canvas(Modifier.fillMaxSize()) {
        val px = metrics.px
        // This full fill provides the bg2 rows left between the stripes.
        drawRect(bg2)
        var y = 0f
        // Rows of aa, px high, alternate with bg2 rows of the same height, so the pattern repeats
        // every 2*px; with px = 3, stripes start at y = 0, 6, 12 and stop once y reaches the
        // height.
        while (y < size.height) {
            drawRect(aa, topLeft = Offset(0f, y), size = Size(size.width, px))
            y += 2 * px
        }
    }
}

// Multiplies the raw colour's channels by the wash colour's; no wash leaves it unchanged.
private fun appBackdropPageWashed(washed: Color?, raw: Color): Color =
    washed?.let { w -> Color(raw.red * w.red, raw.green * w.green, raw.blue * w.blue) } ?: raw

/**
 * Theme backdrop: the themed look-picture backdrop if one is shown, else the
 * modern backdrop, else the daisy backdrop without overlay.
 */
@Composable
fun ThemeBackdrop() {
    // Unlike the page backdrop, the look picture is always requested themed here.
    if (LookBackdrop(themed = true, scrim = OptionColors.backdropScrim)) return
    if (modernView) { ModernBackdrop(); return }
    DaisyBackdrop(overlay = false)
}
