package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.theme.AppColors

/**
 * The app's own backdrop: the theme's page colour. Over an [overlay] the theme's backdrop scrim
 * dims it toward [NIGHT].
 */
@Composable
fun DaisyBackdrop(overlay: Boolean) {
    val page = AppColors.theme.page
    val scrim = if (overlay) OptionColors.backdropScrim else 0f
    Canvas(Modifier.fillMaxSize()) {
        drawRect(page)
        if (scrim > 0f) drawRect(NIGHT.copy(alpha = scrim))
    }
}
