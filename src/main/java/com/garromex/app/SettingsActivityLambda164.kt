/*
 * Holds captured UI values and, when invoked with a composer and int, hands them to
 * SettingsActivity.lambda164 with those two appended last.
 */
package com.garromex.app

import androidx.compose.runtime.Composer

import com.garromex.app.companion.ui.GbaTextMetrics

class SettingsActivityLambda164(
    private val folderMetrics: GbaTextMetrics,
    private val iface: GbaTextMetrics,
    private val customSubs: List<*>,
    private val activity: SettingsActivity,
    private val pickFolder: () -> Unit
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(arg1: Composer?, arg2: Int?) {
        SettingsActivity.lambda164(folderMetrics, iface, customSubs, activity, pickFolder, arg1, arg2)
    }
}
