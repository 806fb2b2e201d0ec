/*
 * Passes each query string straight to the activity's search when invoked.
 */
package com.garromex.app

private class SearchAction(private val receiver: LibraryActivity) {
    operator fun invoke(query: String) = receiver.search(query)
}
