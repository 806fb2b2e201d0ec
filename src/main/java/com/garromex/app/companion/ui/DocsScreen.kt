package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

private const val LINK = "link"

private val NOTE_TAGS = mapOf(
    "tip" to tk("TIP"),
    "note" to tk("NOTE"),
    "warning" to tk("HEADS UP"),
)

/** Image cache shared by the reader, holding at most 12 entries. */
internal val imageCache = LockedLru<String, ImageBitmap>(12)


/**
 * The in-app manual.
 *
 * Starts loading the manual once, then shows the contents, the open page, or a
 * loading / retry message while no manual is available.
 */
@Composable
fun DocsReader(
    state: DocsUiState,
    metrics: GbaTextMetrics,
    source: DocsSource,
    modifier: Modifier = Modifier,
    // Passed on to the contents view.
    compact: Boolean = true,
    // Passed on to the page view.
    onLink: ((String) -> Unit)? = null,
) {
    // This is a scope tied to the composition, so the retry click can start a load outside any
    // effect.
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs again each time the reader re-enters composition. The started flag
    // lives in state, so the manual is only requested once across those entries. It is set before
    // loading so a repeat run skips it.
    LaunchedEffect(Unit) {
        if (!state.started) {
            state.started = true
            DocsReaderLoad(state, scope, source)
        }
    }

    Column(
        modifier.fillMaxSize(),
        Arrangement.Top,
        Alignment.Start,
    ) {
        val manual = state.manual
        val page = state.page
        // The open page, if the manual is loaded and has it.
        val current = if (page != null && manual != null) manual.page(page) else null
        when {
            manual == null -> OptionListWindow(metrics, Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxWidth().padding(metrics.u * 8),
                    Arrangement.spacedBy(metrics.u * 6),
                    Alignment.Start,
                ) {
                    // Any status other than LOADING, with no manual, shows the offline notice and
                    // a retry.
                    if (state.status == DocsUiState.Status.LOADING) {
                        GbaText(tr("LOADING THE MANUAL…"), OptionColors.label, OptionColors.labelShadow, metrics)
                    } else {
                        Text(
                            tr(
                                "The manual comes from garromex.com and is kept for reading offline. " +
                                    "Connect to the internet once to get it.",
                            ),
                            color = OptionColors.label,
                            style = readingStyle(metrics),
                        )
                        OptionButton(tr("RETRY"), metrics, onClick = {
                            DocsReaderLoad(state, scope, source)
                        })
                    }
                }
            }

            current != null -> DocsPage(state, manual, current, metrics, source, onLink)

            else -> DocsContents(state, manual, metrics, compact)
        }
    }
}
