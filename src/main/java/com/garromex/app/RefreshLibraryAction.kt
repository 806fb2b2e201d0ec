/*
 * Invoking this wrapper calls the activity's refreshLibrary and returns whatever it returns.
 */
package com.garromex.app

private class RefreshLibraryAction(private val receiver: LibraryActivity) {
    operator fun invoke() = receiver.refreshLibrary()
}
