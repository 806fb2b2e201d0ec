/*
 * Stores this slot's index in deleting and clears confirming, so the next ConfirmDeleteAction call
 * only arms confirmation.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.StateSlots

internal class BeginDeleteAction(
    private val slot: StateSlots.Slot,
    private val deleting: MutableState<Int?>,
    private val confirming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = slot.index
        confirming.value = false
    }
}
