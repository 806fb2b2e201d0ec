/*
 * Opens the given URL through the activity; a null URL throws.
 */
package com.garromex.app

internal class SettingsHomeOpenUrl(
    private val activity: SettingsActivity
) : Function1<String?, Unit> {
    override fun invoke(value: String?) {
        activity.openUrl(value!!)
    }
}
