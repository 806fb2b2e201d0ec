/*
 * Forwards the given string unchanged to the activity's submitCheats.
 */
package com.garromex.app

internal class SubmitCheatsHandler(private val receiver: GarroMexActivity): (String) -> Unit {
    override operator fun invoke(p1: String) {
        receiver.submitCheats(p1)
    }
}
