/*
 * Binds stepPortrait to one GameScreenState as a zero-argument function reference, and invoke
 * calls it on that stored receiver.
 */
package com.garromex.app.companion.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StepPortraitReference(state: GameScreenState) : FunctionReferenceImpl(0, state, GameScreenState::class.java, "stepPortrait", "stepPortrait\$GarroMex_shared_ui_release()V", 0), Function0<Unit> {
    override fun invoke() {
        return (receiver as GameScreenState).stepPortrait()
    }
}
