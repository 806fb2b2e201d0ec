/*
 * Hands the URL to the activity's openUrl; null input throws.
 */
package com.garromex.app

internal class SettingsPageOpenUrl(
    private val activity: SettingsActivity
) : Function1<String?, Unit> {
    override fun invoke(value: String?) {
        activity.openUrl(value!!)
    }
}
