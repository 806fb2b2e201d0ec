package com.garromex.app.companion.ui

import androidx.compose.runtime.compositionLocalOf

/** True while the companion panel holds focus, so its pages may show the shoulder-key hints. */
val LocalShoulderHints = compositionLocalOf { false }

/** Pixels the game screen covers at the top of the portrait companion panel. */
val LocalCompanionTopInset = compositionLocalOf { 0 }
