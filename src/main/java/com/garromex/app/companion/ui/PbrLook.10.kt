package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr

/** Party card: a monster's icon, level, name, gender, HP bar and held item. */
@Composable
private fun PbrPartyCard(view: MonView, scale: Float) {
    val density = LocalDensity.current
    Box(
        modifier = Modifier.fillMaxSize().padding(
            start = partyCardDp(density, scale, 8f), top = partyCardDp(density, scale, 14f),
            end = partyCardDp(density, scale, 10f), bottom = partyCardDp(density, scale, 6f),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Left column: portrait with the level below it.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).width(partyCardDp(density, scale, 72f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(partyCardDp(density, scale, 62f)).drawBehind {
                    // The disc's radius is 0.46 of the box's shorter side, so a 62-unit box gets a
                    // disc about 57 units across, leaving a small margin inside the box the icon
                    // is drawn over.
                    drawCircle(color = Color(0xFF2D3E46), radius = size.minDimension * 0.46f)
                },
                contentAlignment = Alignment.Center,
            ) {
                SpeciesIcon(view.iconAsset, partyCardDp(density, scale, 62f))
            }
            // Eggs show no level, gender, HP bar or HP numbers, but a held item is still listed.
            if (!view.isEgg) {
                PbrText(tr("LV {0}", view.level), partyCardDp(density, scale, 15f), fontWeight = FontWeight.Bold)
            }
        }
        // Right column: name and gender, HP bar, held item and HP numbers.
        val gender = when (view.genderSymbol) {
            // Only genderSymbol 1 or 2 gets a symbol. Any other value shows nothing.
            1 -> "♂" to Color(0xFF5AAEFF)
            2 -> "♀" to Color(0xFFFF7A9C)
            else -> null
        }
        // The start padding of 80 clears the 72-wide left column plus an 8-unit gap, because both
        // columns sit in the same Box. SpaceBetween pins the name row to the top and the item row
        // to the bottom.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = partyCardDp(density, scale, 80f)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PbrText(
                    view.shownName,
                    partyCardDp(density, scale, 21f),
                    fontWeight = FontWeight.Bold,
                )
                if (gender != null && !view.isEgg) {
                    PbrText(gender.first, partyCardDp(density, scale, 19f), color = gender.second)
                }
            }
            if (!view.isEgg) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(partyCardDp(density, scale, 4f)),
                ) {
                    Box(
                        modifier = Modifier.size(partyCardDp(density, scale, 26f), partyCardDp(density, scale, 15f))
                            .drawBehind {
                                drawRoundRect(
                                    PbrColors.hpLabel, size = size,
                                    cornerRadius = CornerRadius(2f * scale),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        PbrText(tr("HP"), partyCardDp(density, scale, 11f), spacing = 0.dp)
                    }
                    // The bar fills whatever width is left after the HP label and the 4-unit gap.
                    Canvas(
                        modifier = Modifier.weight(1f).height(partyCardDp(density, scale, 13f)),
                    ) { drawPbrHpBar(view.hp, view.maxHp, scale) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted Box takes the free width even when empty, so the HP numbers stay
                // right-aligned whether or not an item is held.
                Box(modifier = Modifier.weight(1f)) {
                    // A heldItemId of 0 means no item is held.
                    if (view.heldItemId != 0) {
                        PbrText(bagItemName(view.heldItemId), partyCardDp(density, scale, 14f), color = PbrColors.muted, spacing = 0.dp, fontWeight = FontWeight.Bold)
                    }
                }
                if (!view.isEgg) {
                    PbrText("${view.hp}/${view.maxHp}", partyCardDp(density, scale, 18f), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
