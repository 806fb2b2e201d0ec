package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk

// Content of the wizard's button row: the buttons go in a single row, or are split
// over two rows when the available width is too narrow.
@Composable
private fun wizardButtonsContent(
    singleRow: Boolean,
    arrangement: Arrangement.HorizontalOrVertical,
    fullView: Boolean,
    first: @Composable (Modifier) -> Unit,
    modifier: Modifier,
    second: @Composable (Modifier) -> Unit,
    third: @Composable (Modifier) -> Unit,
    metrics: GbaTextMetrics,
    wizard: CustomizeWizard,
    boxScope: BoxWithConstraintsScope,
    ) {
        // The single-row layout never shows the full-view button, whatever fullView is.
        if (singleRow) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = arrangement,
                verticalAlignment = Alignment.Top,
            ) {
                // Before spacing, the weights 1 : 1.9 : 1 give the middle button 1.9/3.9 of the
                // width, about 195dp of 400dp.
                first(modifier.weight(1f))
                second(modifier.weight(1.9f))
                third(modifier.weight(1f))
            }
        } else {
            // Four buttons need more room than three, so the cut-off for splitting into two rows
            // rises from 420dp to 640dp when the full-view button is shown. The width compared is
            // the largest one the enclosing BoxWithConstraints allows.
            val collapseButtons = boxScope.maxWidth < if (fullView) 640.dp else 420.dp
            if (collapseButtons) {
                Column(
                    Modifier,
                    verticalArrangement = arrangement,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When split, the middle button (and full view, if shown) go on top, and
                        // first and third share the lower row equally.
                        second(modifier.weight(1f))
                        if (fullView) {
                            OptionButton(
                                tk("FULL VIEW"),
                                metrics,
                                { wizard.fullPreview = true },
                                modifier.weight(1f),
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.Top,
                    ) {
                        first(modifier.weight(1f))
                        third(modifier.weight(1f))
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = arrangement,
                    verticalAlignment = Alignment.Top,
                ) {
                    first(modifier.weight(1f))
                    // With full view the weights total 4.5, so the middle button gets 1.3/4.5 of
                    // the row.
                    second(modifier.weight(1.3f))
                    if (fullView) {
                        OptionButton(
                            tk("FULL VIEW"),
                            metrics,
                            { wizard.fullPreview = true },
                            modifier.weight(1.2f),
                        )
                    }
                    third(modifier.weight(1f))
                }
            }
        }
}
