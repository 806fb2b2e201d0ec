package com.garromex.app

import com.garromex.app.companion.LibrarySection

/**
 * Callback that passes the chosen [LibrarySection] to [LibraryActivity.launcherPick].
 */
class LibraryActivityLauncherPick(
    private val activity: LibraryActivity,
) : (LibrarySection) -> Unit {
    /**
     * Only the activity is captured, and the section arrives with each call.
     */
    override fun invoke(section: LibrarySection) {
        activity.launcherPick(section)
    }
}
