package com.garromex.app.companion.ui

/**
 * The hud's window look: everything comes from [OptionLook.Live] except the side padding.
 */
private object HudWindowLook : OptionLook by OptionLook.Live {
    /**
     * Same six as HudWhiteGlassLook, so both windows share side padding.
     */
    override val windowPadSides = 6
}
