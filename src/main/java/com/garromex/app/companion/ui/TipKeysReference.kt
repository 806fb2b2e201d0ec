/*
 * Adapts a CompanionSettings into a (TipId) -> List<Pair<String, String>> function, so each call
 * returns whatever tipKeys gives for that id.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.TipId

/** Bound reference to [CompanionSettings.tipKeys]. */
@Suppress("ktlint:standard:function-naming")
internal class TipKeysReference(
    val `$settings`: CompanionSettings,
) : (TipId) -> List<Pair<String, String>> {

    override operator fun invoke(id: TipId): List<Pair<String, String>> = `$settings`.tipKeys(id)
}
