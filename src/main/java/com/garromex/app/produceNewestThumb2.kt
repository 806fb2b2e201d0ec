/*
 * Gives Compose the decodeNewestThumb2 image, which stays null until decoding finishes and also
 * when it fails.
 */
package com.garromex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberNewestThumb2(activity: SettingsActivity): ImageBitmap? = produceState<ImageBitmap?>(null, activity) {
    // Decodes on the IO dispatcher; a different activity key restarts the work.
    value = withContext(Dispatchers.IO) { activity.decodeNewestThumb2() }
}.value
