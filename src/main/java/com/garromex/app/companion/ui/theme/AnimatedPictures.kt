package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared animated-picture settings: the platform [host] and the [still] switch. */
object AnimatedPictures {
    /**
     * Volatile, so a host set on one thread is seen when read on another. Null means no platform
     * host is installed.
     */
    @Volatile var host: AnimatedPictureHost? = null
    /** Mutable snapshot state so Compose consumers recompose on toggle. */
    var still by mutableStateOf(false)
}
