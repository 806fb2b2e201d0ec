/*
 * Captures ten values for a composable body and forwards them, followed by the composer and int it
 * is invoked with, to SettingsActivity.lambda225.
 */
package com.garromex.app

import android.content.Context

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import com.garromex.app.companion.ui.GbaTextMetrics

import java.io.File

class SettingsActivityLambda225(
    private val metrics: GbaTextMetrics,
    private val recommended: String,
    private val tempSaveFile: File,
    private val openBusy: GbaTextMetrics,
    private val customSubs: List<*>,
    private val troubleshootLevel: Long,
    private val presets: State<*>,
    private val activity: SettingsActivity,
    private val stop: Context,
    private val routeInteractive: (Composer?, Int?) -> Unit
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(arg1: Composer?, arg2: Int?) {
        // Argument order here is positional, so reordering these values would pass them into the
        // wrong lambda225 parameters.
        SettingsActivity.lambda225(
            metrics, recommended, tempSaveFile, openBusy, customSubs, troubleshootLevel, presets, activity, stop, routeInteractive,
            arg1, arg2
        )
    }
}
