/*
 * Wraps a CompanionSettings as a (Boolean) -> Unit callback that passes each value it gets
 * straight to answerBattleRetry.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings

@Suppress("ktlint:standard:function-naming")
internal class AnswerBattleRetryReference(
    val `$settings`: CompanionSettings,
) : (Boolean) -> Unit {

    override operator fun invoke(v: Boolean) {
        `$settings`.answerBattleRetry(v)
    }
}
