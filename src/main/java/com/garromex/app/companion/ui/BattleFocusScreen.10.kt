package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Single-line label/value row; the value takes the remaining width.
@Composable
private fun FocusFact(
    label: String,
    value: String,
    units: GbaTextMetrics,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, units, maxLines = 1)
        // The gap is four text units, scaling with the glyph metrics.
        Spacer(Modifier.width(units.u * 4))
        // Weighted children are measured after the label and spacer, so the value only gets the
        // leftover width and cannot push the label aside.
        GbaText(value, OptionColors.value, OptionColors.valueShadow, units, Modifier.weight(1f), maxLines = 1)
    }
}
