package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// Name entry: a title, a text field with its hint, and CANCEL/OK buttons.
@Composable
private fun NamePicker(
    title: String,
    metrics: GbaTextMetrics,
    onCancel: () -> Unit,
    uiScale: Float,
    answer: MutableState<String>,
    okEnabled: Boolean,
    maxLen: Int,
    isAllowed: (String) -> Boolean,
    onOk: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top) {
        OptionTitleWindow(title, metrics, onBack = onCancel)
        Spacer(Modifier.height((4 * uiScale).dp))
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding((4 * uiScale).dp),
                verticalArrangement = Arrangement.spacedBy((4 * uiScale).dp),
            ) {
                // Input is cut to maxLen here, so the count can never exceed maxLen. Pasting 15
                // characters with maxLen 10 keeps the first 10.
                OptionTextField(
                    value = answer.value,
                    onValueChange = { raw -> answer.value = raw.take(maxLen) },
                    metrics = metrics,
                )
                // A rejected name shows the rule in the value colours. An accepted one shows a
                // muted count, such as "3 of 10 letters".
                GbaText(
                    if (!isAllowed(answer.value)) {
                        tr("Letters, digits and . - ! ? only")
                    } else {
                        tr("{0} of {1} letters", answer.value.length, maxLen)
                    },
                    metrics = metrics,
                    color = if (isAllowed(answer.value)) OptionColors.muted else OptionColors.value,
                    shadow = if (isAllowed(answer.value)) OptionColors.mutedShadow else OptionColors.valueShadow,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy((4 * uiScale).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OptionButton(tk("CANCEL"), metrics, onClick = onCancel, modifier = Modifier.weight(1f))
                    // The click lambda reads answer.value when it fires, not when remembered, so
                    // it always submits the current text. onOk gets the trimmed text, which can be
                    // shorter than the count shown in the hint.
                    OptionButton(
                        tk("OK"), metrics,
                        onClick = remember(onOk, answer) { { onOk(answer.value.trim()) } },
                        modifier = Modifier.weight(1f),
                        primary = true,
                        enabled = okEnabled,
                    )
                }
            }
        }
    }
}
