package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.ui.theme.AppColors

/** The colour of a matchup verdict of [pct] percent: the theme's multiplier colour (above 100 good). */
internal fun verdictColor(pct: Int): Color = AppColors.multiplierColor(pct)
