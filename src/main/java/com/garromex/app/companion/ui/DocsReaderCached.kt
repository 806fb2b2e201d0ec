/*
 * Suspending wrapper that returns the source's cached manual, or null.
 */
package com.garromex.app.companion.ui

import com.garromex.app.DocsApi

private suspend fun docsReaderCached(source: DocsSource): DocsApi.Manual? = source.cached()
