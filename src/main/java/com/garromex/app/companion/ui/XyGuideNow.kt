/*
 * Starts not ready with empty wild and boss lists; reassigning any of them recomposes composables
 * that read it.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Guide data held as shared snapshot state. */
object XyGuideNow {
    var ready by mutableStateOf(false)

    var wild: List<XyWildRow> by mutableStateOf(emptyList())

    var bosses: List<XyBoss> by mutableStateOf(emptyList())
}
