/*
 * Adapts restartGame on the held settings into a no-argument callback that returns Unit.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings

internal class RestartGameHandler(
    private val settings: CompanionSettings
) : Function0<Unit> {
    override fun invoke() {
        settings.restartGame()
    }
}
