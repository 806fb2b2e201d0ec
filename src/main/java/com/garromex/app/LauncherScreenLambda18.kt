/*
 * Bundles fourteen values, including the row and column counts and the selected index, into a
 * function object of type (Composer, Int) -> Any?. Every invocation passes the same stored values,
 * so a changed count or selection needs a new instance.
 */
package com.garromex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.ui.GbaTextMetrics

import java.io.File

/** A two-arg composable lambda; forwards its captures to launcherScreenLambda18. */
internal class LauncherScreenLambda18(
    private val state: LauncherState,
    private val file: File,
    private val onSelect: (Any?) -> Unit,
    private val onBack: (Any?) -> Unit,
    private val titleMetrics: GbaTextMetrics,
    private val labelMetrics: GbaTextMetrics,
    private val glance: (Any?, Any?, Any?, Any?) -> Unit,
    private val modifier: Modifier,
    private val onAction: (BoxScope) -> Unit,
    private val onPlay: (File, Int) -> Unit,
    private val onMenu: (Any?) -> Unit,
    private val rows: Int,
    private val columns: Int,
    private val selected: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(fc: Composer, ch: Int): Any? {
        // Stored values go first in declaration order, followed by the composer and change mask
        // received on this call.
        return launcherScreenLambda18(
            state, file, onSelect, onBack, titleMetrics, labelMetrics, glance, modifier, onAction, onPlay, onMenu, rows, columns, selected, fc, ch
        )
    }
}
