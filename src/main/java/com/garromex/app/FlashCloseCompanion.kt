/*
 * Wraps the activity so each call runs closeCompanionWindow() on it.
 */
package com.garromex.app

internal class FlashCloseCompanion(private val receiver: GarroMexActivity): () -> Unit {
    override operator fun invoke() {
        receiver.closeCompanionWindow()
    }
}
