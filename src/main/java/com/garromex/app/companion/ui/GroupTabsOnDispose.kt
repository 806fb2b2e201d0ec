package com.garromex.app.companion.ui

import androidx.compose.runtime.DisposableEffectResult

// On dispose, clears the holder's step only if it is still the one registered here.
internal class GroupTabsOnDispose(
	private val holder: GroupStep,
	private val step: (Int) -> Boolean,
) : DisposableEffectResult {
	override fun dispose() {
		// Identity check, so a newer step registered by another effect survives.
		if (holder.step === step) holder.step = null
	}
}
