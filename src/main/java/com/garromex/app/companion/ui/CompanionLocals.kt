package com.garromex.app.companion.ui

import androidx.compose.runtime.compositionLocalOf

/** True while the companion panel holds focus, so its pages may show the shoulder-key hints. */
val LocalShoulderHints = compositionLocalOf { false }

/** Pixels the game screen covers at the top of the portrait companion panel. */
val LocalCompanionTopInset = compositionLocalOf { 0 }

/** Steps the companion's text size: 0 as set, -1 one size smaller (a compact side panel). */
val LocalTextStep = compositionLocalOf { 0 }

/** True inside the companion shown as a window over the game, false docked beside it. */
val LocalCompanionWindow = compositionLocalOf { false }
