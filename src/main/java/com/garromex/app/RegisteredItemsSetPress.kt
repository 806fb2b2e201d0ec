package com.garromex.app

/**
 * Forwards the press value to the input unchanged, with no range check.
 */
internal class RegisteredItemsSetPress(private val receiver: GbaInput) : (Int) -> Unit {
    override fun invoke(press: Int) {
        receiver.setPress(press)
    }
}
