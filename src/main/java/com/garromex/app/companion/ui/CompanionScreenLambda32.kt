/*
 * Holds six display inputs as a (Composer, Int) -> Unit function that forwards them, then the
 * Composer and int it receives, to companionScreenPart32.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

/** Internal composable lambda class for CompanionScreen part 32. */
internal class CompanionScreenLambda32(
    val `$m`: GbaTextMetrics,
    val `$modernGlyph`: ModernGlyph,
    val `$isLandscape`: Boolean,
    val `$turboHeld`: Boolean,
    val `$battleMusicId`: Long,
    val `$icon`: TabIcons.TabIcon,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // The captured fields go first in declaration order, and p1 and p2 go last.
        companionScreenPart32(`$m`, `$modernGlyph`, `$isLandscape`, `$turboHeld`, `$battleMusicId`, `$icon`, p1, p2)
    }
}
