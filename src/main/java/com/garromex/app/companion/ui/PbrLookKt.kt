/*
 * Draws the battle control panel: a prompt message, a crossfading page area, an optional
 * INFO/SUGGESTIONS button row, and a fading overlay drawn on top. Every size comes from one scale
 * factor that fits a 520x330 design into the available box, and scaled() turns design pixels into
 * dp. The picker and confirm flags are held here and passed to PbrBattlePage with setter lambdas.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr

/**
 * Most parameters pass straight through to PbrBattlePage. Here, showOverlay only toggles the
 * overlay and showActions only toggles the button row.
 */
@Composable
internal fun PbrBattleControls(
    page: PbrPage,
    activeName: String,
    showOverlay: Boolean,
    showActions: Boolean,
    cursor: Int,
    enabled: Boolean,
    input: BattleInput,
    items: List<*>,
    party: List<*>,
    active: MonView,
    canSwitch: Boolean,
    slot: Int,
    opponent: MonView,
    forced: Boolean,
    turn: Int,
    onInfo: () -> Unit,
    onSuggestions: () -> Unit,
    modifier: Modifier,
) {
    // These flags are remembered outside AnimatedContent, so they keep their values when page
    // changes and the page content is rebuilt. The child page changes them only through the
    // lambdas passed below.
    var pickerOpen by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Density converts the dp constraints to px, so scale is a pure ratio. For example, a
        // 260x330 dp box at density 2 gives 520/520 = 1 and 660/330 = 2, so scale is 1 and width
        // is the limiting side.
        val density = LocalDensity.current
        // Shared shrink factor that fits the 520x330 design into this box.
        val scale = minOf(
            with(density) { maxWidth.toPx() } / 520f,
            with(density) { maxHeight.toPx() } / 330f,
        )
        fun scaled(v: Float) = with(density) { (v * scale).toDp() } // scale a design px to this box

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // WAIT and PARTY take priority over the active name. On any other page, an empty
            // activeName leaves the message blank.
            PbrMessage(
                when {
                    page == PbrPage.WAIT -> tr("Waiting for your turn\u2026")
                    page == PbrPage.PARTY -> tr("Choose a POK\u00e9MON.")
                    activeName.isNotEmpty() -> tr("What will {0} do?", activeName)
                    else -> ""
                },
                scale,
            )
            // This gap is 14 design px. At scale 0.5 it becomes 7 px, which is then converted to
            // dp by the current density.
            Spacer(Modifier.height(scaled(14f)))
            // Page crossfade; LIGHT mode switches it off.
            AnimatedContent(
                targetState = page,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    if (LightCompanion.on) EnterTransition.None togetherWith ExitTransition.None
                    else fadeIn(tween(160)) togetherWith fadeOut(tween(100))
                },
                label = "pbr-page",
            ) { targetPage ->
                PbrBattlePage(
                    targetPage, cursor, enabled, input, items, party, active, canSwitch, density, slot,
                    opponent, scale, pickerOpen, { pickerOpen = it }, forced, confirmOpen,
                    { confirmOpen = it }, turn,
                )
            }
            // The page area above has weight 1f, so when this row is hidden the page area takes
            // the freed height.
            if (showActions) {
                Row(
                    Modifier.padding(top = scaled(8f)).height(scaled(40f)),
                    horizontalArrangement = Arrangement.spacedBy(scaled(12f)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons are always enabled and never shown pressed. The enabled flag
                    // reaches only the battle page.
                    PbrButton(
                        Modifier.width(scaled(140f)).fillMaxHeight(), scale,
                        enabled = true, onClick = onInfo, suggestPressed = false,
                        contentDescription = tr("INFO"),
                    ) { PbrText(tr("INFO"), scaled(17f)) }
                    PbrButton(
                        Modifier.width(scaled(200f)).fillMaxHeight(), scale,
                        enabled = true, onClick = onSuggestions, suggestPressed = false,
                        contentDescription = tr("SUGGESTIONS"),
                    ) { PbrText(tr("SUGGESTIONS"), scaled(17f)) }
                }
            }
            // Keeps a small bottom margin of 6 design px below the last element.
            Spacer(Modifier.height(scaled(6f)))
        }
        // The overlay fades use a fixed 150 ms in and out and do not check LightCompanion.on,
        // unlike the page crossfade.
        val sIn = fadeIn(tween(150))
        val sOut = fadeOut(tween(150))
        // This is declared after the Column inside the same box, so the overlay is drawn above the
        // controls, centred over them.
        AnimatedVisibility(
            visible = showOverlay,
            modifier = Modifier.align(Alignment.Center),
            enter = sIn, exit = sOut,
        ) {
            PbrBattleOverlay()
        }
    }
}
