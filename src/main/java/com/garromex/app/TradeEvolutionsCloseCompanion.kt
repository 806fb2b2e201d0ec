package com.garromex.app

/**
 * Has no state; closing is the activity's job on every call.
 */
private class TradeEvolutionsCloseCompanion(private val receiver: GarroMexActivity) : () -> Unit {
    override fun invoke() {
        receiver.closeCompanionWindow()
    }
}
