/*
 * Forwards the integer it receives to the activity's useKeyItem.
 */
package com.garromex.app

internal class UseKeyItemHandler(private val receiver: GarroMexActivity): (Int) -> Unit {
    override operator fun invoke(p1: Int) {
        receiver.useKeyItem(p1)
    }
}
