package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The running interface style. [current] is what every surface draws with. Backed by compose
 *  state, so a change re-draws every surface that read it during composition. */
object UiStyles {
    /** The user's stored choice. */
    var setting: UiStyle by mutableStateOf(UiStyle.SUMMARY_MINT)

    /** A transient style override, null normally (the saved [setting] renders). */
    var override: UiStyle? by mutableStateOf(null)

    /** The style the surfaces read: the modern app view forces [UiStyle.MODERN]. */
    val current: UiStyle get() = if (AppViews.modern) UiStyle.MODERN else override ?: setting
}
