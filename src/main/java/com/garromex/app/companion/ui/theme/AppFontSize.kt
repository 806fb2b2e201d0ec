package com.garromex.app.companion.ui.theme

/** Global app text-size presets. */
enum class AppFontSize(val label: String, private val base: Float) {
    SMALL("SMALL", 0.80f),
    MEDIUM("MEDIUM", 1.00f),
    LARGE("LARGE", 1.25f),
    /**
     * The 1.00 base is never used. The factor comes from customPercent, e.g. 150 gives 1.5.
     */
    CUSTOM("MORE SIZES", 1.00f),
    ;

    /** The text scale factor; CUSTOM uses the percentage stored in [AppFonts]. */
    val factor: Float get() = if (this == CUSTOM) AppFonts.customPercent / 100f else base

    companion object {
        val DEFAULT: AppFontSize get() = MEDIUM

        const val STEP_PERCENT = 5
        const val MIN_PERCENT = 50
        const val MAX_PERCENT = 200
    }
}
