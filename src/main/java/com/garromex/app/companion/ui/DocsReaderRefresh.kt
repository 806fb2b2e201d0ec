/*
 * Suspending wrapper that asks the source to refresh and returns the result.
 */
package com.garromex.app.companion.ui

import com.garromex.app.DocsApi

private suspend fun docsReaderRefresh(source: DocsSource): DocsApi.Refresh = source.refresh()
