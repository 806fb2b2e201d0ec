/*
 * Sets loaded to true when ready; this function never sets it back to false.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

internal suspend fun markLoadedWhenReady(
    ready: Boolean, loaded: MutableState<Boolean>,
) {
    if (ready) loaded.value = true
}
