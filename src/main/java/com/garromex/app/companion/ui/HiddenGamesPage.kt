/*
 * Builds a page that lists caller-supplied items, each labelled by the given function, under an
 * explanatory window, with an optional bulk button below. The page keeps no list state of its own
 * beyond scroll position: taps only invoke onUnhide or onShowAll, so the caller must pass an
 * updated list for rows to disappear.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The games hidden from the library with HIDE.
 * Tapping a row unhides that game; SHOW ALL, offered when more than one is hidden, unhides them all.
 */
@Composable
fun <T> HiddenGamesPage(
    hidden: List<T>,
    label: (T) -> String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onUnhide: (T) -> Unit,
    onShowAll: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
    OptionListWindow(m, Modifier.fillMaxWidth()) {
        GbaText(
            tr("Games hidden from the library with HIDE in their menu. Tap one to show it in the library again."),
            color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = small,
            modifier = Modifier.padding(horizontal = 4 * m.u),
            Int.MAX_VALUE,
        )
    }
    Spacer(Modifier.height(4 * m.u))
    // weight with fill = false lets this window shrink to its content yet never take more than the
    // space left, so the SHOW ALL row below stays on screen while long lists scroll.
    OptionListWindow(m, Modifier.fillMaxWidth().weight(1f, fill = false)) {
        if (hidden.isEmpty()) {
            GbaText(tr("NO HIDDEN GAMES"), color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                metrics = m, modifier = Modifier.padding(horizontal = 8 * m.u, vertical = 4 * m.u))
        } else {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Dividers go only between rows: with 3 items, indexes 0 and 1 get one and index
                // 2, the lastIndex, does not.
                hidden.forEachIndexed { i, item ->
                    OptionLine(
                        label = label(item),
                        value = tk("SHOW"),
                        selected = false,
                        m = m,
                        rowHeight = m.rowHeight * 1.2f,
                        divider = i < hidden.lastIndex,
                        onClick = { onUnhide(item) },
                    )
                }
            }
        }
    }
    // With a single item its own SHOW row already does the same job, so the button appears only
    // from two items up.
    if (hidden.size > 1) {
        Spacer(Modifier.height(4 * m.u))
        Row(Modifier, verticalAlignment = Alignment.Top) {
            // This weighted spacer takes all free width, pushing the button to the right edge.
            Spacer(Modifier.weight(1f))
            OptionButton(tk("SHOW ALL"), m, onClick = onShowAll)
        }
    }
}
