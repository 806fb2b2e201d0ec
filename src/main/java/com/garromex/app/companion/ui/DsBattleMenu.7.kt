package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

private val PT_LABEL = Color(0xFFFBFBFB)

// Per-action label colour on the Unova plate, indexed like ACTIONS.
private val UNOVA_ACTIONS = listOf(
    Color(0xFFCB0038),
    Color(0xFFFBB228),
    Color(0xFF51CB28),
    Color(0xFF28BAF3),
)
private val UNOVA_LABEL_OUTLINE = Color(0xFF000000)

// Action button styled per DS look; disabled buttons are faded and not clickable.
@Composable
private fun DsActionButton(
    look: DsLook, idx: Int, enabled: Boolean, m: GbaTextMetrics, px: Dp, modifier: Modifier, onClick: () -> Unit,
) {
    // idx indexes ACTIONS and each look's colour list in parallel, so it must be valid in all of
    // them; UNOVA_ACTIONS has four entries, so anything outside 0..3 throws on that look.
    val key = ACTIONS[idx].first
    // Looks without their own branch fall back to DsButton.
    when (look) {
        DsLook.PLATINUM -> {
            val c = PT_ACTIONS[idx]
            // indication is null, so there is no ripple and the drawn plate is the only visual.
            val src = remember { MutableInteractionSource() }
            // alpha comes first so the fade covers the plate and the label. Clickable and
            // drawBehind precede padding, so the tap area and the plate span the padded size.
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { drawPtButton(c, px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 5 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { FittedGbaText(tr(key), PT_LABEL, c.shadow, m) }
        }
        DsLook.UNOVA -> {
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { drawUnovaPlate(px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 4 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { FittedGbaText(tr(key), UNOVA_ACTIONS[idx], UNOVA_LABEL_OUTLINE, m) }
        }
        // One colour pair tints both the plate and the label, keeping them matched.
        DsLook.UNOVA2 -> {
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = modifier.alpha(if (enabled) 1f else 0.45f)
                    .drawBehind { val c = B2_ACTIONS[idx]; drawB2Plate(c.first, c.second, px.toPx()) }
                    .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
                    .padding(horizontal = 4 * px, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) { val c = B2_ACTIONS[idx]; FittedGbaText(tr(key), c.first, c.second, m) }
        }
        else -> DsButton(key, ACTIONS[idx].second, enabled, m, px, modifier, onClick)
    }
}
