/*
 * Adapts openCompanion on the held settings into a no-argument callback that returns Unit.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings

internal class OpenCompanionHandler(
    private val settings: CompanionSettings
) : Function0<Unit> {
    override fun invoke() {
        settings.openCompanion()
    }
}
