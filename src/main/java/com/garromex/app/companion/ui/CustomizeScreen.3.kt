package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import kotlin.math.max

@Composable
private fun WizardHeading(text: String, metrics: GbaTextMetrics) {
    val style = OptionColors.style
    if (style != null) {
        StyledGroupTitle(text, metrics, selected = true, palette = style)
    } else {
        GbaText(
            tr(text),
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = metrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2)
        )
    }
}

@Composable
private fun TileGrid(
    question: WizardQuestion,
    wizard: CustomizeWizard,
    density: GbaTextMetrics,
    modeMetrics: GbaTextMetrics,
    onSelected: () -> Unit
) {
    // The column count follows the available width and the minimum tile width
    // that the first choice's art needs, with at least two columns.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = density.u * 2)) {
        // With no choices, this falls to the 108dp default.
        val minTile = when (question.choices.firstOrNull()?.art) {
            is WizardArt.Battle -> 220.dp
            is WizardArt.Theme -> 120.dp
            is WizardArt.InGame, is WizardArt.Font, is WizardArt.Library -> 150.dp
            is WizardArt.Tab -> 96.dp
            is WizardArt.View -> 200.dp
            else -> 108.dp
        }
        // The column count is never more than the number of choices, unless there are fewer than
        // two. max(2, ...) keeps the upper bound from dropping below 2, since coerceIn throws when
        // max < min. At 500dp with 120dp tiles this gives 4 columns, or 3 for three choices.
        val columns = (maxWidth / minTile).toInt().coerceIn(2, max(2, question.choices.size))
        Column(verticalArrangement = Arrangement.spacedBy(density.u * 4)) {
            question.choices.chunked(columns).forEach { rowChoices ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(density.u * 4),
                    verticalAlignment = Alignment.Top
                ) {
                    rowChoices.forEach { choice ->
                        WizardTile(
                            choice,
                            wizard,
                            density,
                            modeMetrics,
                            Modifier.weight(1f),
                            onSelected
                        )
                    }
                    // Fills a short last row with weighted spacers so its tiles stay as wide as
                    // those in full rows. With 5 choices in 3 columns, the second row holds 2
                    // tiles and 1 spacer.
                    repeat(columns - rowChoices.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
