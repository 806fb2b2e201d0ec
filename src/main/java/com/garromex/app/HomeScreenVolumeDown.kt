/*
 * Passes a non-null volume value straight to setGameVolume; null throws.
 */
package com.garromex.app

internal class HomeScreenVolumeDown(
    private val activity: SettingsActivity
) : Function1<Int?, Unit> {
    override fun invoke(value: Int?) {
        activity.setGameVolume(value!!)
    }
}
