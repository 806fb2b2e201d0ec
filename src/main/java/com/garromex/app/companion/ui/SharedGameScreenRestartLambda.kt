/*
 * Stores every argument of one sharedGameScreen call so the call can be replayed later with a new
 * Composer and flag value. invoke passes the stored values in their fixed order and then appends
 * the composer and force.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * All fields are vals set once, so every replay reuses the same state instance and lambdas, and
 * changes must arrive through the state.
 */
class SharedGameScreenRestartLambda(
    val state: GameScreenState,
    val gameHeight: (Int) -> Int,
    val modifier: Modifier,
    val gameContent: @Composable () -> Unit,
    val controlsContent: @Composable () -> Unit,
    val companionContent: @Composable () -> Unit,
    val tabsContent: @Composable () -> Unit,
    val sideContent: @Composable () -> Unit,
    val portraitContent: @Composable () -> Unit,
    val chromeContent: @Composable () -> Unit,
    val onSideTap: () -> Unit,
    val onPortraitTap: () -> Unit,
    val onDockToggle: (() -> Unit)?,
    val overlayModifier: Modifier,
    val overlayContent: @Composable () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changed, changed1 and changed2 keep their values from construction, while force comes from
     * the caller of each replay.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Several parameters share the type @Composable () -> Unit, so a swapped argument here
        // would still compile but would place content in the wrong slot.
        return sharedGameScreen(
            state,
            gameHeight,
            modifier,
            gameContent,
            controlsContent,
            companionContent,
            tabsContent,
            sideContent,
            portraitContent,
            chromeContent,
            onSideTap,
            onPortraitTap,
            onDockToggle,
            overlayModifier,
            overlayContent,
            changed,
            changed1,
            changed2,
            composer,
            force
        )
    }
}
