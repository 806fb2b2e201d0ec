/*
 * Turns the activity's launcherPick into a function value taking a LibrarySection, forwarding each
 * call unchanged.
 */
package com.garromex.app

import com.garromex.app.companion.LibrarySection

internal class LauncherPickReference(private val activity: LibraryActivity) : (LibrarySection) -> Unit {

    override fun invoke(section: LibrarySection) {
        activity.launcherPick(section)
    }
}
