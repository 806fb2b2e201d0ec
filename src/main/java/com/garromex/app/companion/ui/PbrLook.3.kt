package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PbrButton(
    modifier: Modifier,
    unit: Float,
    enabled: Boolean,
    onClick: () -> Unit,
    focused: Boolean = false,
    respectGameSilent: Boolean = true,
    contentDescription: String? = null,
    color: Color? = null,
    content: @Composable () -> Unit
) {
    // Remembered so focus and press state survive recomposition; both click branches share it, and
    // it drives the glass highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val playClickSound = LocalClickSound.current
    val gameSilent = LocalGameSilent.current
    val a11y = if (contentDescription != null) {
        // Copied under another name because inside the semantics block contentDescription also
        // names the property being set.
        val desc = contentDescription
        Modifier.semantics { this.contentDescription = desc }
    } else {
        Modifier
    }
    // The caller's focused flag also shows the focused glass. Alpha comes last, so when disabled
    // both the glass and the content are dimmed to 0.55.
    Box(
        modifier = modifier
            .then(a11y)
            .drawBehind { drawPbrGlass(Rect(Offset.Zero, size), unit, isFocused || focused, isPressed, color) }
            .then(
                if (!respectGameSilent) {
                    // Gets the same interaction source, so focus and press still reach the glass
                    // drawing.
                    Modifier.soundClickable(interactionSource, null, enabled, onClick)
                } else {
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        onClick = {
                            onClick()
                            if (gameSilent()) playClickSound()
                        }
                    )
                }
            )
            .alpha(if (enabled) 1f else 0.55f),
        contentAlignment = Alignment.Center
    ) { content() }
}

/** A flat, full-width message bar. */
@Composable
private fun PbrMessage(text: String, unit: Float, modifier: Modifier = Modifier) {
    // Sizes are unit-scaled pixels turned into dp; with unit 2 the bar is 60 px high and the text
    // 34 px.
    val d = LocalDensity.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(d.run { (30f * unit).toDp() })
            .drawBehind { drawRect(PbrColors.Message) },
        contentAlignment = Alignment.Center
    ) {
        PbrText(text, d.run { (17f * unit).toDp() }, outline = 0.dp, weight = FontWeight.SemiBold)
    }
}
