/*
 * Stores the arguments of a game-screen call and replays them as a (Composer, Int) -> Unit. When
 * invoked, it passes the same values to gameScreenRestart along with the supplied composer and
 * change mask.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class GameScreenRestartLambda(
    val state: GameScreenState,
    val gameHeight: Function1<*, *>,
    val modifier: Modifier,
    val game: Function2<*, *, *>,
    val controls: Function2<*, *, *>,
    val overlay: Function2<*, *, *>,
    val panel: Function2<*, *, *>,
    val grip: Function2<*, *, *>,
    val edge: Function2<*, *, *>,
    val source: Function2<*, *, *>,
    val overlayRect: Function0<*>,
    val screenOverlayTop: Function0<*>,
    val controlsOnTop: Function0<*>,
    val panelModifier: Modifier,
    val dismissOnTap: Function0<*>,
    val onFrames: Function2<*, *, *>,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    /**
     * All nineteen stored values are forwarded in declaration order, followed by the composer and
     * changed.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return gameScreenRestart(
            state,
            gameHeight,
            modifier,
            game,
            controls,
            overlay,
            panel,
            grip,
            edge,
            source,
            overlayRect,
            screenOverlayTop,
            controlsOnTop,
            panelModifier,
            dismissOnTap,
            onFrames,
            changedFlags,
            changedFlags1,
            defaultFlags,
            composer,
            changed,
        )
    }
}
