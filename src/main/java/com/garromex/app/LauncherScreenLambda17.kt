/*
 * Bundles ten values fixed at construction into a function object of type (File, Composer, Int) ->
 * Any?, so it can be passed wherever such a content lambda is expected. Each invocation supplies
 * only the game file, composer and change mask.
 */
package com.garromex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.ui.GbaTextMetrics

import java.io.File

/** A three-arg content lambda over a game file; forwards its captures to launcherScreenLambda17. */
internal class LauncherScreenLambda17(
    private val state: LauncherState,
    private val onSelect: (Any?) -> Unit,
    private val file: File,
    private val onPlay: (File) -> Unit,
    private val onCover: (File) -> Unit,
    private val titleMetrics: GbaTextMetrics,
    private val labelMetrics: GbaTextMetrics,
    private val glance: (Any?, Any?, Any?, Any?) -> Unit,
    private val onAction: (BoxScope, Modifier) -> Unit,
    private val onDismiss: (Any?) -> Unit,
) : (File, Composer, Int) -> Any? {
    override fun invoke(game: File, composer: Composer, changed: Int): Any? {
        // Arguments go in the order launcherScreenLambda17 declares them: the stored values first,
        // then the three call arguments.
        return launcherScreenLambda17(
            state, onSelect, file, onPlay, onCover, titleMetrics, labelMetrics, glance, onAction, onDismiss, game, composer, changed
        )
    }
}
