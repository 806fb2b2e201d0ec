package com.garromex.app.companion.ui.theme

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** While [focused], a ring in the theme's [AppColors.focusRing] colour around the element, in [shape]. */
fun Modifier.gbaFocusRing(focused: Boolean, shape: Shape): Modifier =
    if (focused) border(2.dp, AppColors.focusRing, shape) else this
