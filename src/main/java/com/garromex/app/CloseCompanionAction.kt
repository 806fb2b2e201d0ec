/*
 * Wraps the activity as a no-argument action that calls closeCompanionWindow().
 */
package com.garromex.app

internal class CloseCompanionAction(private val receiver: GarroMexActivity): () -> Unit {
    override operator fun invoke() {
        receiver.closeCompanionWindow()
    }
}
