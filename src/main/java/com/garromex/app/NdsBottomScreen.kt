package com.garromex.app

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.viewinterop.AndroidView

/** DS touch pane with a companion; held touches are released through the native core. */
@Composable
fun DsTouchPane(
    showCompanion: Boolean,
    onSwitch: (Boolean) -> Unit,
    fill: Boolean = true,
    companion: @Composable () -> Unit,
) {
    // Read from the composition configuration, so a rotation recomposes with the new value.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The screen is the DS touch view; releasing sends an unpressed touch at 0,0.
    DsTouchPane(showCompanion, onSwitch, fill, companion, { modifier -> AndroidView(::NdsTouchScreenView, modifier) }, isLandscape, { MgbaCore.pkNdsTouch(false, 0, 0) })
}
