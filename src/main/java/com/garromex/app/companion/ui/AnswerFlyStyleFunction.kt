package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FlyStyle

/**
 * Adapts CompanionSettings.answerFlyStyle into a Function1 callback, passing the nullable FlyStyle
 * through unchanged.
 */
internal class AnswerFlyStyleFunction(private val settings: CompanionSettings) : Function1<FlyStyle?, Unit> {
    override fun invoke(style: FlyStyle?) {
        return settings.answerFlyStyle(style)
    }
}
