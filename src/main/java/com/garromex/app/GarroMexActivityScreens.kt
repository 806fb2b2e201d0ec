package com.garromex.app

import android.view.Display

/**
 * The game screen on a device with a second display (Screens.second), unless one screen is asked for
 * (Prefs.singleScreen): a DS game's bottom screen, its touch screen, is shown on the second display in a
 * [DualScreenPresentation] while the game is resumed, as PcGameActivity shows its companion there, and
 * [SecondScreenHolder] covers that display under it (the app's window there and the system bars hidden, keys passed
 * on to the game); any other game opens the holder there where the device needs one. The game's end uncovers it.
 */
internal class GameSecondScreen(private val activity: GarroMexActivity, private val prefs: Prefs) {
    private var presentation: DualScreenPresentation? = null

    /** The display the bottom screen goes to, or null. */
    fun display(): Display? = if (prefs.singleScreen) null else Screens.second(activity)

    /** On resume: the bottom screen on the second display (a DS game), or the holder there. */
    fun show() {
        if (presentation != null) return
        val display = display() ?: return
        if (!activity.romIsNds) return SecondScreenHolder.open(activity, display)
        val shown = DualScreenPresentation(activity, display, ::NdsTouchScreenView)
        // Errors from show() are caught, and the presentation is recorded either way.
        runCatching { shown.show() }
        presentation = shown
        SecondScreenHolder.coverApp(activity, display)
    }

    /** On pause: the bottom screen leaves the second display; each resume shows it again. */
    fun hide() {
        presentation?.dismiss()
        presentation = null
    }

    /** When the game ends: the second display is uncovered too. */
    fun close() {
        hide()
        SecondScreenHolder.uncoverApp()
    }
}
