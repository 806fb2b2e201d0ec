package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk

/**
 * Generic confirmation dialog. Two buttons: Cancel on the left, Confirm on the
 * right. The confirm button uses a filled style so it reads as the
 * "primary intent" of the dialog.
 */
@Composable
fun OptionConfirm(
    title: String,
    message: String,
    confirmLabel: String,
    m: GbaTextMetrics,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelLabel: String? = tk("CANCEL"),
    /** What to do when the cancel button is tapped. Defaults to
     *  [onDismiss] so the dialog just closes. */
    cancelAction: () -> Unit = onDismiss,
    /**
     * Which button is shown as selected.
     * `false` = cancel, `true` = confirm, `null` (default) = neither.
     */
    focusCancel: Boolean? = null,
    /**
     * Optional secondary line shown in the title window.
     */
    note: String? = null
) {
    // The overlay is given onDismiss, not cancelAction, so a custom cancel action runs only when
    // the cancel button itself is tapped.
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 480.dp)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OptionTitleWindow(
                title = title,
                metrics = m,
                subtitle = note
            )
            // The gap scales with m.u; for example, m.u = 2dp gives an 8dp gap.
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
                val labelFill = OptionColors.label
                val labelShadow = OptionColors.labelShadow
                // Both flags are false when focusCancel is null, so neither button is drawn as
                // selected.
                val cancelFocused = focusCancel == false
                val confirmFocused = focusCancel == true
                // Scrollable message text, with the buttons directly
                // beneath in a horizontal row that fills the dialog
                // width — left button = cancel, right button = confirm.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // weight(1f, fill = false) lets a long message shrink and scroll so the button
                    // row below stays on screen, while a short message keeps only its own height
                    // instead of stretching to fill the column.
                    GbaText(
                        text = message,
                        color = labelFill, shadow = labelShadow,
                        metrics = m,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = m.u * 8, vertical = m.u * 4),
                        maxWidth = Int.MAX_VALUE
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = m.u * 4, vertical = m.u * 4)
                    ) {
                        // Buttons are taller than list rows
                        // (rowHeight * 1.4) and share the dialog
                        // width equally via weight(1f).
                        if (cancelLabel != null) {
                            // Tapping this button runs cancelAction, which falls back to onDismiss
                            // when the caller passes none.
                            OptionButton(
                                label = cancelLabel,
                                metrics = m,
                                onClick = cancelAction,
                                selected = cancelFocused,
                                modifier = Modifier
                                    .weight(1f)
                                    .height(m.rowHeight * 1.4f)
                            )
                        }
                        // The confirm button is always shown. When cancelLabel is null, it is the
                        // only weighted child, so it takes the whole row width instead of half.
                        OptionButton(
                            label = confirmLabel,
                            metrics = m,
                            onClick = onConfirm,
                            filled = true,
                            selected = confirmFocused,
                            modifier = Modifier
                                .weight(1f)
                                .height(m.rowHeight * 1.4f)
                        )
                    }
                }
            }
        }
    }
}
