/*
 * Sets the game volume to the given value; null throws.
 */
package com.garromex.app

internal class HomeScreenVolumeUp(
    private val activity: SettingsActivity
) : Function1<Int?, Unit> {
    override fun invoke(ci: Int?) {
        activity.setGameVolume(ci!!)
    }
}
