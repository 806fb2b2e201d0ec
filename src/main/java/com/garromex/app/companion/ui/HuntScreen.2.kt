package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr


// =======================================================================================
//  Dashboard
// =======================================================================================

/**
 * The dashboard body: the target (sprite, species icon or a sparkle while none is chosen)
 * with its name, the count with its odds, the step buttons, the hunt numbers and the
 * action buttons.
 */
@Composable
fun huntDashboardSection(
    unit: Float,
    slots: StateSlots?,
    onRestart: (() -> Unit)?,
    onTargetClick: () -> Unit,
    hunt: Hunt,
    metrics: GbaTextMetrics,
    bitmap: ImageBitmap?,
    numMetrics: GbaTextMetrics,
    odds: Int,
    mutedMetrics: GbaTextMetrics,
    onOpenOptions: () -> Unit,
    buttonHeight: Dp,
    onFoundIt: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding((6 * unit).dp),
        verticalArrangement = Arrangement.spacedBy((4 * unit).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1f gives this row all height left after the button rows, which keep their natural
        // height.
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy((6 * unit).dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f).fillMaxHeight().soundClickable(onClick = onTargetClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // Order matters: a loaded sprite wins over the species icon, and a target of 0
                    // means none is chosen, so the sparkle shows.
                    when {
                        bitmap != null ->
                            TrimmedSprite(bitmap, Modifier.fillMaxSize(0.90f))
                        // requiredSize keeps the icon at twice the line height even when the box
                        // is smaller, so it may overflow rather than shrink.
                        hunt.target != 0 -> SpeciesIcon(
                            huntIcon(hunt.target),
                            numMetrics.lineHeight * 2.0f,
                            Modifier.requiredSize(numMetrics.lineHeight * 2.0f),
                        )
                        else -> PixelArt(
                            TabIcons.sparkles.bitmap, TabIcons.sparkles.palette,
                            Modifier.size(numMetrics.lineHeight * 1.6f),
                        )
                    }
                }
                GbaText(
                    targetLabel(hunt), OptionColors.label, OptionColors.labelShadow, metrics,
                )
            }
            // Weights 1 and 1.3 split the width after spacing, so this column gets 1.3/2.3, about
            // 57%.
            Column(
                Modifier.weight(1.3f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy((3 * unit).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((4 * unit).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        GbaText(groupedNumber(hunt.count), OptionColors.value, OptionColors.valueShadow, numMetrics)
                        GbaText(oddsLabel(odds), OptionColors.muted, OptionColors.mutedShadow, mutedMetrics)
                    }
                    // A fixed width of 2.4 row heights keeps the step buttons the same size
                    // whatever the count's width.
                    Column(
                        Modifier.width(metrics.rowHeight * 2.4f),
                        verticalArrangement = Arrangement.spacedBy((3 * unit).dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OptionButton(
                            "+${hunt.step}", metrics,
                            onClick = { ShinyHunts.add(hunt.step) },
                            modifier = Modifier.fillMaxWidth().height(buttonHeight).focusStart(true),
                            active = true,
                            maxLines = 2,
                        )
                        // Enabled only while the count is above zero, yet it still sends the full
                        // step, so a count of 3 with step 5 calls add(-5).
                        OptionButton(
                            "-${hunt.step}", metrics,
                            onClick = { ShinyHunts.add(-hunt.step) },
                            modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.05f),
                            enabled = hunt.count > 0,
                            maxLines = 2,
                        )
                    }
                }
                // The spacer pushes HuntNumbers to the bottom of the column.
                Spacer(Modifier.weight(1f))
                HuntNumbers(hunt, odds, metrics, mutedMetrics, Modifier.fillMaxWidth(), onOpenOptions)
            }
        }

        // With neither slots nor onRestart the row is left out entirely, so no empty row takes a
        // spacing gap.
        if (slots != null || onRestart != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((4 * unit).dp)) {
                // Both buttons weigh 1f, so a lone button fills the row and a pair splits it
                // evenly.
                if (slots != null) {
                    // This loads the slot at slots.currentIndex, the same index the label shows.
                    OptionButton(
                        tr("LOAD SLOT {0}", slots.currentIndex), metrics,
                        { slots.requestLoad(slots.currentIndex) },
                        Modifier.weight(1f).height(buttonHeight), active = true,
                    )
                }
                if (onRestart != null) {
                    OptionButton(tk("RESTART GAME"), metrics, onRestart, Modifier.weight(1f).height(buttonHeight))
                }
            }
        }

        // This row is always shown, whatever the slot and restart options.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((4 * unit).dp)) {
            OptionButton(tk("FOUND IT"), metrics, onFoundIt, Modifier.weight(1f).height(buttonHeight))
            OptionButton(tk("OPTIONS"), metrics, onOpenOptions, Modifier.weight(1f).height(buttonHeight))
        }
    }
}
