/*
 * Turns the activity's downloadPack call into a no-argument function value.
 */
package com.garromex.app

private class DownloadPackRef(
    private val receiver: LibraryActivity,
) : () -> Unit {
    override fun invoke() = receiver.downloadPack()
}
