package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.launch

// One selectable wizard choice: optional art above its option button. Tapping a blocked
// choice calls onBlocked and shakes the tile; any other choice is picked in the wizard.
@Composable
private fun WizardTile(
    choice: WizardChoice,
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    compactMetrics: GbaTextMetrics,
    modifier: Modifier,
    onBlocked: () -> Unit = {},
) {
    val slide = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The art box and the option button share this handler, so tapping either one behaves the same
    // way.
    val onClick: () -> Unit = {
        if (choice.blocked) {
            onBlocked()
            // animateTo suspends, so it runs in the composition's scope. Starting another
            // animation on the same Animatable cancels the one still running, so a repeated tap
            // restarts the shake.
            scope.launch {
                slide.snapTo(1f)
                slide.animateTo(0f, keyframes {
                    durationMillis = 1000
                    0f at 0
                    -1f at 250
                    1f at 750
                    0f at 1000
                })
            }
        } else {
            // Blocked choices never reach pick.
            wizard.pick(choice)
        }
    }
    BoxWithConstraints(modifier.graphicsLayer {
        // The slide value runs from -1 to 1, so the tile swings at most 6dp each way. It reaches
        // -6dp at 250ms and +6dp at 750ms, then comes back to 0 at 1000ms.
        translationX = slide.value * 6.dp.toPx()
        alpha = if (choice.blocked) 0.5f else 1f
    }) {
        // Tiles narrower than 150dp switch the label to the compact metrics.
        val labelMetrics = if (maxWidth < 150.dp) compactMetrics else metrics
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            choice.art?.let { art ->
                // Cada tipo de arte tiene su propio aspecto y tamaño base.
                val aspect = when (art) {
                    is WizardArt.View -> 1.6f
                    is WizardArt.Battle -> 1.3111111f
                    is WizardArt.Font, is WizardArt.InGame -> 2.6f
                    else -> 1.6f
                }
                val artHeight = when (art) {
                    is WizardArt.View, is WizardArt.Battle -> 150.dp
                    is WizardArt.Tab -> 44.dp
                    else -> 72.dp
                }
                val optionValue = OptionColors.value
                val borderWeight = metrics.u
                Box(
                    Modifier
                        .width(minOf(maxWidth, artHeight * aspect))
                        .aspectRatio(aspect)
                        // Solo la fila de texto recibe foco.
                        .focusProperties { canFocus = false }
                        .soundClickable(onClick = onClick)
                        .drawWithContent {
                            // The frame is drawn after the content so it sits on top of the art.
                            // Action choices are never framed, even when on.
                            drawContent()
                            // Marco pixel alrededor de la opción activa.
                            if (choice.isOn && !choice.action) drawPixelRoundFrame(
                                this,
                                optionValue,
                                Offset.Zero,
                                size,
                                borderWeight.toPx() * 3,
                                borderWeight.toPx() * 2,
                                borderWeight.toPx(),
                            )
                        }
                        .padding(metrics.u * 3),
                    contentAlignment = Alignment.Center,
                ) {
                    TileArt(art, metrics)
                }
                Spacer(Modifier.height(metrics.u * 2))
            }
            // Fila de opción a lo ancho, con altura 1.2× la de fila.
            OptionButton(
                label = tr(choice.label),
                metrics = labelMetrics,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.2f),
                active = choice.isOn,
            )
        }
    }
}
