package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.garromex.app.DocsApi
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.FontSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DocsLabelScale = 0.62f

private const val ReadingLineHeight = 1.5f

/**
 * Loads the manual: the kept copy is shown first (if there is one), then a refresh runs on the IO
 * dispatcher and replaces it when it comes back updated.
 */
private fun loadDocs(state: DocsUiState, scope: CoroutineScope, source: DocsSource) {
    state.status = DocsUiState.Status.LOADING
    scope.launch {
        // The stored copy is read only when no manual is in the state yet.
        val kept = state.manual ?: withContext(Dispatchers.IO) { keptManual(source) }
        // A kept copy replaces nothing already on screen; the search results are cleared because
        // they were built from the previous manual.
        if (kept != null && state.manual == null) {
            state.manual = kept
            state.search = null
        }
        // With no kept copy, the status stays LOADING until the refresh returns.
        if (kept != null) {
            state.status = DocsUiState.Status.READY
        }
        val r = withContext(Dispatchers.IO) { refreshManual(source) }
        when (r) {
            is DocsApi.Refresh.Updated -> {
                state.manual = r.manual
                state.search = null
                state.status = DocsUiState.Status.READY
            }
            DocsApi.Refresh.Unchanged -> state.status = DocsUiState.Status.READY
            // A failed refresh only matters when there is nothing to show.
            is DocsApi.Refresh.Failed -> if (state.manual == null) {
                // When a manual is already shown, a failed refresh leaves the status READY from
                // the earlier step.
                state.status = DocsUiState.Status.OFFLINE
            }
        }
    }
}

@Composable
private fun readingStyle(metrics: GbaTextMetrics, scale: Float = DocsLabelScale): TextStyle {
    val fontSize = metrics.fontSize * scale
    val family = FontSource.get().reading()
    // Line height is 1.5 times the scaled size: a 16sp base gives 9.92sp text on 14.88sp lines.
    val lineHeight = fontSize * ReadingLineHeight
    return TextStyle(
        color = OptionColors.readingText,
        fontSize = fontSize,
        fontFamily = family,
        lineHeight = lineHeight,
    )
}

@Composable
private fun DocsContents(state: DocsUiState, manual: DocsApi.Manual, metrics: GbaTextMetrics, showSearch: Boolean) {
    val metrics1 = rememberGbaTextMetrics(1.0f)
    Column(Modifier.fillMaxSize()) {
        if (showSearch) {
            OptionTextField(
                state.query,
                { state.query = it },
                metrics,
                Modifier.fillMaxWidth(),
                tr("SEARCH THE MANUAL (e.g. FAST-FORWARD)"),
            )
            Spacer(Modifier.height(metrics.u * 4))
        }
        // The field keeps the raw text; only the trimmed query is used for the contents.
        val query = state.query.trim()
        OptionListWindow(
            metrics,
            Modifier.fillMaxWidth().weight(1f),
            OptionColors.readingPaper,
        ) {
            docsContentsContent(showSearch, query, manual, metrics, metrics1, state)
        }
    }
}
