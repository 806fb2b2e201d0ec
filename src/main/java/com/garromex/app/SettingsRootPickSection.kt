/*
 * Forwards the chosen library section to the activity's pickSection; a null section throws.
 */
package com.garromex.app

import com.garromex.app.companion.LibrarySection

internal class SettingsRootPickSection(
    private val activity: SettingsActivity
) : Function1<LibrarySection?, Unit> {
    override fun invoke(value: LibrarySection?) {
        activity.pickSection(value!!)
    }
}
