/*
 * Adapts closeCompanion on the held settings into a no-argument callback that returns Unit.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings

internal class CloseCompanionHandler(
    private val settings: CompanionSettings
) : Function0<Unit> {
    override fun invoke() {
        settings.closeCompanion()
    }
}
