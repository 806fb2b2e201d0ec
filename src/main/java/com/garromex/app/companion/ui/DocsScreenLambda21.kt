/*
 * Adapts docsScreenContent to a two-argument function type and keeps every other argument as a
 * field.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

import com.garromex.app.DocsApi

private class DocsScreenLambda21(val listState: LazyListState, val metrics: GbaTextMetrics, val manual: DocsApi.Manual, val page: DocsApi.Page, val otherMetrics: GbaTextMetrics, val source: DocsSource, val callback: (Any?) -> Any?, val secondCallback: (Any?) -> Any?, val uiState: DocsUiState) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be the Composer and p2 an Int; any other value makes the cast throw.
        return docsScreenContent(listState, metrics, manual, page, otherMetrics, source, callback, secondCallback, uiState, p1 as Composer, p2 as Int)
    }
}
