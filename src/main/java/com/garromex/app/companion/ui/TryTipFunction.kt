/*
 * Adapts CompanionSettings.tryTip into a one-argument callback that forwards a tip id and returns
 * nothing.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.TipId

internal class TryTipFunction(private val settings: CompanionSettings) : Function1<TipId, Unit> {
    override fun invoke(tipId: TipId) {
        return settings.tryTip(tipId)
    }
}
