/*
 * Pairs each of four words with a top and bottom color; only FIGHT uses literal ARGB values.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

internal enum class Gen5Word(internal val top: Color, internal val bottom: Color) {
    FIGHT(Color(0xFFFBA2AA), Color(0xFFF33849)),
    POKEMON(MonColors.top, MonColors.bottom),
    RUN(RunColors.top, RunColors.bottom),
    CANCEL(UTurnLight, UTurnBlue),
}
