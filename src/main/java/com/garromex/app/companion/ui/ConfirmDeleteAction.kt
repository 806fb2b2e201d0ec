/*
 * Makes deletion take two calls: the first only sets confirming, and a call made while confirming
 * is set asks StateSlots to delete the slot, bumps requests, then clears both flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.StateSlots

internal class ConfirmDeleteAction(
    private val slots: StateSlots,
    private val slot: StateSlots.Slot,
    private val confirming: MutableState<Boolean>,
    private val requests: MutableState<Int>,
    private val deleting: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (confirming.value) {
            slots.requestDelete(slot.index)
            requests.value = requests.value + 1
            deleting.value = null
            confirming.value = false
        } else {
            // A first tap deletes nothing.
            confirming.value = true
        }
    }
}
