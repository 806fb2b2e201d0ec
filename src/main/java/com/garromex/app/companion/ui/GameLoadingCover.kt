/*
 * Shows a full-screen dimmed overlay that fades in, absorbs taps and centres a fixed-size loader
 * slot above a translated "Getting … ready" line.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.garromex.app.companion.i18n.tr

/**
 * Full-frame loading screen for a game that isn't live yet — its GBA-styled
 * loading sprite plus the "Getting <name> ready…" line, fading in over a
 * dimmed backdrop.
 */
@Composable
fun GameLoadingCover(
    label: String,
    metrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    // Keyed on label, so a new label creates a fresh value at 0 and the fade restarts, while
    // recompositions with the same label keep the current value.
    val shown = remember(label) { Animatable(0f) }
    // Animates from 0 to 1 over 180 ms, once per label; a label change cancels this effect and
    // restarts it with the new Animatable.
    LaunchedEffect(label) { shown.animateTo(1f, tween(180)) }
    // Remembered so the no-op clickable keeps one interaction source across recompositions.
    val source = remember { MutableInteractionSource() }
    // The layer alpha multiplies everything drawn inside it, so the backdrop's darkness ramps from
    // 0 to 0.7 while the content fades in with it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = shown.value }
            .background(Color.Black.copy(alpha = 0.7f))
            // Swallow taps so they don't reach the game underneath.
            .clickable(interactionSource = source, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed-size slot for the loading sprite.
            Box(
                modifier = Modifier.size(metrics.u * 60, metrics.u * 72),
                contentAlignment = Alignment.TopStart
            ) {
                DsLoader()
            }

            // The gap of 14 units scales with u like the slot.
            Spacer(Modifier.height(metrics.u * 14))
            // tr puts label in place of {0}.
            GbaText(
                text = tr("Getting {0} ready…", label),
                color = Color.White,
                shadow = Color.Black.copy(alpha = 0.5f),
                metrics = metrics,
            )
        }
    }
}
