/*
 * Shows the EXPAND introduction as an overlay card: a title window, then a list window holding a
 * scrollable body above a fixed pair of action buttons. The flag expandWorks picks the title, the
 * metrics of the blurb and R3 hint, and the wording of the footer note. The width left inside the
 * list window picks a side-by-side or a stacked arrangement of preview and blurb. Every gap and
 * size is a multiple of m.u or m.rowHeight, so the whole card scales with the metrics passed in.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.i18n.tr

/**
 * "What's this?" card for EXPAND. NOT NOW calls [onNotNow] (also used to
 * dismiss the overlay), TURN ON calls [onTurnOn]. When `expandWorks` is
 * true the card speaks about *this* game instead of the general intro.
 */
@Composable
fun ExpandIntro(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    expandWorks: Boolean = false,
    onTurnOn: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Metrics for the blurb and the R3 hint.
    val bodyMetrics = if (expandWorks) small else m
    // The overlay is capped at 760.dp wide but may end up narrower, and the width it actually gets
    // decides the layout chosen below.
    OptionOverlay(
        onDismiss = onNotNow,
        modifier = Modifier.widthIn(max = 760.dp),
    ) {
        Column {
            // The title switches wording with expandWorks but always uses m, unlike the body text.
            OptionTitleWindow(
                title = tr(if (expandWorks) "EXPAND WORKS IN THIS GAME" else "NEW: EXPAND"),
                metrics = m,
            )
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                // The padding sits outside the constraints scope, so maxWidth below is the width
                // left after the 4-unit inset on each side.
                BoxWithConstraints(Modifier.padding(m.u * 4)) {
                    // Wide preview + blurb beside each other when there's
                    // room; stacked otherwise.
                    val sideBySide = maxWidth >= m.u * 260
                    Column {
                        // weight(1f, fill = false) lets this area shrink to its content when the
                        // text is short, and stop at the space left over by the button row when it
                        // is long, where verticalScroll takes over. Without the weight, long text
                        // would push the buttons out of the card.
                        Column(
                            Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            // Built once, so both layout branches below show the same wording.
                            val blurb = tr(
                                "See more of the world around you. EXPAND draws the map past " +
                                    "the game's edges, so the whole screen is the game: no black " +
                                    "bars, nothing stretched.",
                            )
                            // Example: with a maxWidth of 300 units the check 300 >= 260 passes
                            // and the row layout is used. At 250 units it falls back to the
                            // stacked branch.
                            if (sideBySide) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Fixed at 110 units wide, so at 16:9 it is about 61.9 units
                                    // tall. The blurb gets whatever width remains after the 8-unit
                                    // gap.
                                    ScreenPreview(
                                        aspect = GameAspect.WIDE,
                                        selected = false,
                                        onClick = null,
                                        modifier = Modifier.width(m.u * 110).aspectRatio(16f / 9f),
                                    )
                                    Spacer(Modifier.width(m.u * 8))
                                    // There is no line cap, so the blurb wraps as far as its
                                    // translation needs and the scroll area absorbs the extra
                                    // height.
                                    GbaText(
                                        text = blurb,
                                        color = OptionColors.label,
                                        shadow = OptionColors.labelShadow,
                                        metrics = bodyMetrics,
                                        modifier = Modifier.weight(1f),
                                        maxLines = Int.MAX_VALUE,
                                    )
                                }
                            } else {
                                // Stacked: the preview spans the full width minus 4 units per side
                                // and keeps 16:9. On a 200-unit area that makes it 192 by 108
                                // units.
                                ScreenPreview(
                                    aspect = GameAspect.WIDE,
                                    selected = false,
                                    onClick = null,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = m.u * 4).aspectRatio(16f / 9f),
                                )
                                Spacer(Modifier.height(m.u * 6))
                                GbaText(
                                    text = blurb,
                                    color = OptionColors.label,
                                    shadow = OptionColors.labelShadow,
                                    metrics = bodyMetrics,
                                    modifier = Modifier.padding(horizontal = m.u * 4),
                                    maxLines = Int.MAX_VALUE,
                                )
                            }
                            // The R3 hint follows in either layout and uses bodyMetrics, like the
                            // blurb.
                            Spacer(Modifier.height(m.u * 6))
                            GbaText(
                                text = tr(
                                    "Press R3 to zoom out and see further, and look around with the " +
                                        "right stick. Battles, menus and conversations zoom back in by themselves.",
                                ),
                                color = OptionColors.label,
                                shadow = OptionColors.labelShadow,
                                metrics = bodyMetrics,
                                modifier = Modifier.padding(horizontal = m.u * 4),
                                maxLines = Int.MAX_VALUE,
                            )
                            Spacer(Modifier.height(m.u * 6))
                            // The footer always uses small and the muted colours, whatever
                            // expandWorks is. When expandWorks is true it drops the sentence about
                            // selected games and keeps only the settings pointer.
                            GbaText(
                                text = if (expandWorks) {
                                    tr("Change it any time in SETTINGS > ASPECT.")
                                } else {
                                    tr("Works in selected games, with more added all the time. " +
                                        "Change it any time in SETTINGS > ASPECT.")
                                },
                                color = OptionColors.muted,
                                shadow = OptionColors.mutedShadow,
                                metrics = small,
                                modifier = Modifier.padding(horizontal = m.u * 4),
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // Pinned outside the scroll so the actions stay
                        // reachable however long the text gets.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth().padding(top = m.u * 8),
                        ) {
                            // Both buttons take weight 1f, so they split the row equally around
                            // the 4-unit gap, and each is 1.4 row heights tall.
                            OptionButton(
                                label = tr("NOT NOW"),
                                metrics = m,
                                onClick = onNotNow,
                                modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                            )
                            // Only this button passes value = true. NOT NOW leaves value at its
                            // default.
                            OptionButton(
                                label = tr("TURN ON"),
                                metrics = m,
                                onClick = onTurnOn,
                                modifier = Modifier.weight(1f).height(m.rowHeight * 1.4f),
                                value = true,
                            )
                        }
                    }
                }
            }
        }
    }
}
