package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Clears the picked tab (-1) as soon as a drag starts.
internal class GroupTabsInteractionCollector(
	private val picked: MutableState<Int>,
) : FlowCollector<Interaction> {
	override suspend fun emit(value: Interaction) {
		// Only drag starts matter; other interactions, including drag stop or cancel, leave the
		// pick unchanged.
		if (value is DragInteraction.Start) {
			picked.value = -1
		}
	}
}
