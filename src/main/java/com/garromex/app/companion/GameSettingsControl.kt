package com.garromex.app.companion

/**
 * The panel's "this game" switch and the shared settings this game overrides.
 */
interface GameSettingsControl {
    /**
     * Shared settings whose values this game replaces with its own.
     */
    val overridden: Set<SharedSetting>
    var thisGame: Boolean
    fun reset()
}
