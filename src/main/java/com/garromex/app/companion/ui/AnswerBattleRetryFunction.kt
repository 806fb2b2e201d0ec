/*
 * Wraps CompanionSettings.answerBattleRetry as a Function1, so the retry answer can be passed
 * around as a callback.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings

internal class AnswerBattleRetryFunction(private val settings: CompanionSettings) : Function1<Boolean, Unit> {
    override fun invoke(retry: Boolean) {
        return settings.answerBattleRetry(retry)
    }
}
