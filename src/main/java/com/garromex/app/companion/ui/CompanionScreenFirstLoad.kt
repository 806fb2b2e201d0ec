package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

/** Marks the screen as loaded once [ready] is true. */
suspend fun loadCompanionScreen(
    ready: Boolean,
    loaded: MutableState<Boolean>,
) {
    // A false ready leaves loaded as it was, so this call never sets it back to false.
    if (ready) {
        loaded.value = true
    }
}
