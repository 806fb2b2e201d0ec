package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.FontChoice

// Content of the option selector: a title window above a scrolling list of
// option lines, with an optional subtitle and a trailing cancel line.
@Composable
private fun <T> OptionSelectorContent(
    metrics: GbaTextMetrics,
    title: String,
    subtitle: String?,
    options: List<T>,
    selectedValue: T,
    selectedIndex: Int?,
    label: (T) -> String,
    detail: (T) -> String?,
    secondary: (T) -> String?,
    content: (T) -> (@Composable () -> Unit)?,
    font: (T) -> FontChoice,
    enabled: (T) -> Boolean,
    alternateMetrics: GbaTextMetrics,
    onSelect: (T) -> Unit,
    onBack: () -> Unit,
) {
    BoxWithConstraints {
        val u = metrics.u
        // Two subtitle lines plus the 4u vertical padding on each side; no subtitle takes no
        // space.
        val subtitleHeight = subtitle?.let { subtitleMetrics(metrics).lineHeight * 2 + (8 * u) } ?: 0.dp
        // Under an unbounded height constraint, assume room for twenty rows instead of subtracting
        // from infinity.
        val availableListHeight = if (maxHeight == Dp.Infinity) {
            metrics.rowHeight * 20
        } else {
            maxHeight - (40 * u) - metrics.lineHeight - subtitleHeight
        }
        // Space shared evenly between the options and the cancel line.
        val smallestAutoSpacing = availableListHeight / (options.size + 1)
        // Tight spacing keeps the base metrics; only roomier lists switch to alternateMetrics.
        val itemHeightMetrics = if (
            smallestAutoSpacing <= metrics.rowHeight * 1.12f
        ) metrics else alternateMetrics
        // Clamped to 1.12–1.35 rows; with a 20dp row this gives 22.4dp to 27dp, so the list
        // scrolls rather than shrinking further.
        val itemHeight = smallestAutoSpacing.coerceIn(
            metrics.rowHeight * 1.12f,
            metrics.rowHeight * 1.35f,
        )
        val cancelLabel = tk("CANCEL")
        // -1 means no line has been described yet; options.size stands for the cancel line.
        var focusedIndex by remember { mutableStateOf(-1) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OptionTitleWindow(
                text = title,
                metrics = metrics,
                onBack = onBack,
            )
            Spacer(modifier = Modifier.height(4 * u))
            OptionListWindow(metrics = metrics, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    subtitle?.let {
                        GbaText(
                            text = tr(it),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = subtitleMetrics(metrics),
                            modifier = Modifier.padding(horizontal = 8 * u, vertical = 4 * u),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    options.forEachIndexed { index, option ->
                        val isSelected = option == selectedValue
                        val label = label(option)
                        // A non-null selectedIndex overrides focus; otherwise the selected value
                        // stays highlighted until another line is described.
                        val focused = selectedIndex?.let { it == index }
                            ?: (isSelected && (focusedIndex < 0 || focusedIndex == index))
                        // A line with detail text grows by one subtitle line.
                        val optionHeight = itemHeight + if (detail(option) == null) {
                            0.dp
                        } else {
                            subtitleMetrics(itemHeightMetrics).lineHeight
                        }
                        // Keyed on index so the callback keeps its identity across recompositions.
                        val onShowDescription = remember(index) {
                            { focusedIndex = index }
                        }
                        // Rebuilt only when the handler or the option changes.
                        val onSelected = remember(onSelect, option) {
                            { onSelect(option) }
                        }
                        OptionLine(
                            label = label,
                            null,
                            selected = focused,
                            metrics = itemHeightMetrics,
                            detailTitle = secondary(option),
                            detailText = detail(option),
                            detailContent = content(option),
                            onDescription = onShowDescription,
                            labelWeight = 0.85f,
                            descriptionEnabled = true,
                            enabled = enabled(option),
                            primaryFont = font(option),
                            height = optionHeight,
                            appearsStriped = index % 2 == 1,
                            showIndicators = isSelected,
                            onClick = onSelected,
                        )
                    }
                    // Index options.size is one past the last option, matching the cancel line's
                    // selectedIndex check.
                    val onCancelDescription = remember(options) {
                        { focusedIndex = options.size }
                    }
                    OptionLine(
                        label = cancelLabel,
                        null,
                        selected = selectedIndex == options.size,
                        metrics = itemHeightMetrics,
                        height = itemHeight,
                        onDescription = onCancelDescription,
                        onClick = onBack,
                    )
                }
            }
        }
    }
}
