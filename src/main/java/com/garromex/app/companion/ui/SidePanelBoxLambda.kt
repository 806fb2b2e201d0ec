/*
 * Wraps the side panel's box content in a callable object that keeps the panel settings and hands
 * them, with each call's scope and Composer arguments, to sidePanelBoxLambda.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * The box array is held by reference, so writes made to it elsewhere are seen on the next call.
 */
class SidePanelBoxLambda(
    private val window: Boolean,
    private val onClose: () -> Unit,
    private val fullScreen: Boolean,
    private val box: IntArray,
    private val stack: OverlayStack,
    private val starts: FocusStarts,
    private val state: MutableState<SidePanelState>,
    private val docked: Boolean,
    private val content: @Composable () -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    /**
     * Every captured value is passed through unchanged; only the scope, composer and change flags
     * vary between calls.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        sidePanelBoxLambda(
            boxWithConstraints = scope,
            `$composer` = composer,
            `$changed` = changed,
            window = window,
            onClose = onClose,
            fullScreen = fullScreen,
            box = box,
            stack = stack,
            starts = starts,
            state = state,
            docked = docked,
            content = content,
        )
    }
}
