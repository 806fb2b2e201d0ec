/*
 * Asks StateSlots to load this slot's index, then increments requests so any Compose code reading
 * that counter sees a change.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.StateSlots

internal class RequestLoadAction(
    private val slots: StateSlots,
    private val slot: StateSlots.Slot,
    private val requests: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        slots.requestLoad(slot.index)
        requests.value = requests.value + 1
    }
}
