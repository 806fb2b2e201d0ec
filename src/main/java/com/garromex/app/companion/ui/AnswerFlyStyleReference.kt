/*
 * Wraps a CompanionSettings as a (FlyStyle) -> Unit callback, so every style handed to it goes
 * unchanged to answerFlyStyle.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FlyStyle

@Suppress("ktlint:standard:function-naming")
internal class AnswerFlyStyleReference(
    val `$settings`: CompanionSettings,
) : (FlyStyle) -> Unit {

    override operator fun invoke(style: FlyStyle) {
        `$settings`.answerFlyStyle(style)
    }
}
