/*
 * Adapts a CompanionSettings into a (TipId) -> Unit callback that hands each id to tryTip and
 * returns nothing of its own.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.TipId

/** Bound reference to [CompanionSettings.tryTip]. */
@Suppress("ktlint:standard:function-naming")
internal class TryTipReference(
    val `$settings`: CompanionSettings,
) : (TipId) -> Unit {

    override operator fun invoke(id: TipId) {
        `$settings`.tryTip(id)
    }
}
