/*
 * Binds toggleDock to one GameScreenState as a zero-argument function reference, and invoke calls
 * it on that receiver.
 */
package com.garromex.app.companion.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleDockReference(state: GameScreenState) : FunctionReferenceImpl(0, state, GameScreenState::class.java, "toggleDock", "toggleDock()V", 0), Function0<Unit> {
    override fun invoke() {
        return (receiver as GameScreenState).toggleDock()
    }
}
