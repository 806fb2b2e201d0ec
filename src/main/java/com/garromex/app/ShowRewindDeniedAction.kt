/*
 * Wraps the activity so each call runs its showRewindDenied().
 */
package com.garromex.app

internal class ShowRewindDeniedAction(private val receiver: GarroMexActivity): () -> Unit {
    override operator fun invoke() {
        receiver.showRewindDenied()
    }
}
