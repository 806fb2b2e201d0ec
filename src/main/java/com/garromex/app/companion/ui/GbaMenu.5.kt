package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.FontChoice

/** Body of an option line: the label row (optional icon, label, badge, then a slider or a value)
 *  followed by an optional subtitle. */
@Composable
private fun optionLineContent(
    subtitle: String?,
    labelWeight: Float,
    slider: SettingSlider?,
    gap: Dp,
    value: String?,
    content: (@Composable () -> Unit)?,
    highlighted: Boolean,
    label: String,
    metrics: GbaTextMetrics,
    font: FontChoice,
    badge: String?,
    iconSize: Dp?,
    valueBadge: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Row(
                modifier = Modifier.weight(labelWeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (content != null) {
                    Box(
                        modifier = Modifier.size(iconSize ?: metrics.lineHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        content()
                    }
                    Spacer(Modifier.width(metrics.u * 4))
                }
                // Only the highlighted line uses the label colours. All others are drawn muted.
                val lineColor = if (highlighted) OptionColors.label else OptionColors.muted
                val lineShadow = if (highlighted) OptionColors.labelShadow else OptionColors.mutedShadow
                GbaText(tr(label), lineColor, lineShadow, metrics, font = font)
                if (badge != null) {
                    // Only a badge equal to NewFeatures.NEW_TAG gets the new-badge colour. Every
                    // other badge text uses the value colour.
                    val isReleaseTag = badge == NewFeatures.NEW_TAG
                    val badgeColor = if (isReleaseTag) OptionColors.newBadge else OptionColors.value
                    OptionBadge(
                        badge,
                        metrics,
                        Modifier.padding(start = metrics.u * 6),
                        color = badgeColor,
                    )
                }
            }
            // Only rows without a slider show valueBadge. A slider row ignores it.
            if (slider != null) {

                Row(
                    modifier = Modifier.weight(1.0f - labelWeight).padding(end = gap),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    GbaSlider(
                        slider,
                        metrics,
                        highlighted,
                        Modifier.weight(1.0f, fill = false)
                            .widthIn(max = metrics.u * 110)
                            .fillMaxWidth(),
                    )

                    Spacer(Modifier.width(metrics.u * 6))
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // Invisible text reserves the width of the widest value so the slider does not shift.
                        GbaText(
                            "100%",
                            Color.Transparent,
                            Color.Transparent,
                            metrics,
                        )
                        // The value is drawn over the placeholder and aligned to its end. Values
                        // no wider than "100%" leave the slider in place, but a wider one grows
                        // the box.
                        if (value != null) {
                            if (highlighted) {
                                GbaText(
                                    tr(value),
                                    OptionColors.value,
                                    OptionColors.valueShadow,
                                    metrics,
                                )
                            } else {
                                GbaText(
                                    tr(value),
                                    OptionColors.muted,
                                    OptionColors.mutedShadow,
                                    metrics,
                                )
                            }
                        }
                    }
                }
            } else {
                // With neither a slider nor a value, the row holds only the label part.
                if (value != null) {
                    Row(
                        modifier = Modifier.weight(1.0f - labelWeight).padding(end = gap),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        if (highlighted) {
                            GbaText(
                                tr(value),
                                OptionColors.value,
                                OptionColors.valueShadow,
                                metrics,
                            )
                        } else {
                            GbaText(
                                tr(value),
                                OptionColors.muted,
                                OptionColors.mutedShadow,
                                metrics,
                            )
                        }
                        if (valueBadge != null) {
                            OptionBadge(
                                valueBadge,
                                metrics,
                                Modifier.padding(start = metrics.u * 6),
                            )
                        }
                    }
                }
            }
        }
        // The subtitle uses smaller metrics and is always muted, even on the highlighted line. Its
        // end padding equals the value column's, so both stop at the same edge.
        if (subtitle != null) {
            val smallMetrics = subtitleMetrics(metrics)
            val subColor = OptionColors.muted
            val subShadow = OptionColors.mutedShadow
            GbaText(
                tr(subtitle),
                subColor,
                subShadow,
                smallMetrics,
                Modifier.padding(end = gap),
            )
        }
    }
}
