/*
 * Stores the activity, two text metrics, two mutable states and a flag, then forwards them with
 * the invoked composer and int to SettingsActivity.lambda326.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.ui.GbaTextMetrics

class SettingsActivityLambda326(
    private val activity: SettingsActivity,
    private val metrics: GbaTextMetrics,
    private val otherMetrics: GbaTextMetrics,
    private val naming: MutableState<*>,
    private val otherState: MutableState<*>,
    private val i: Boolean
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(arg1: Composer?, arg2: Int?) {
        // Captured values come before the call arguments.
        SettingsActivity.lambda326(activity, metrics, otherMetrics, naming, otherState, i, arg1, arg2)
    }
}
