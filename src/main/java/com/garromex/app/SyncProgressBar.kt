package com.garromex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionColors

/** A flat bar filled to [progress] (0..1), in the option window's colours, [m]'s unit high four times. */
@Composable
internal fun SyncProgressBar(progress: Float, m: GbaTextMetrics) {
    Box(Modifier.fillMaxWidth().height(m.u * 4).background(OptionColors.mutedShadow)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(OptionColors.label))
    }
}
