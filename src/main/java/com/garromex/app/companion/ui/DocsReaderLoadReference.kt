/*
 * Packages docsReaderLoad and its arguments as a callable that takes no arguments.
 */
package com.garromex.app.companion.ui

import kotlinx.coroutines.CoroutineScope

private class DocsReaderLoadReference(val ui: DocsUiState, val scope: CoroutineScope, val source: DocsSource) : () -> Unit {
    override fun invoke() {
        // Each call reuses the same stored ui, scope and source.
        return docsReaderLoad(ui, scope, source)
    }
}
