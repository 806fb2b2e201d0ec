/*
 * Exposes CompanionSettings.tipKeys as a Function1, returning the list of string pairs the
 * settings give for a tip id.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.TipId

internal class TipKeysFunction(private val settings: CompanionSettings) : Function1<TipId, List<Pair<String, String>>> {
    override fun invoke(tipId: TipId): List<Pair<String, String>> {
        return settings.tipKeys(tipId)
    }
}
