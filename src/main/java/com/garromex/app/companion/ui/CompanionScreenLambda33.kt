/*
 * Bundles tab-bar inputs as a (Composer, Int) -> Unit function that forwards them, then the
 * Composer and int it receives, to companionScreenPart33.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.ui.theme.TabBarPlace

/** Internal composable lambda class for CompanionScreen part 33. */
internal class CompanionScreenLambda33(
    val `$isLandscape`: Boolean,
    val `$place`: TabBarPlace,
    val `$entries`: List<Any>,
    val `$tryTab`: (Any) -> Any,
    val `$idx`: Int,
    val `$snap`: SnapshotView,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // $idx and $tryTab are vals fixed at construction, so showing another index needs a new
        // instance.
        companionScreenPart33(`$isLandscape`, `$place`, `$entries`, `$tryTab`, `$idx`, `$snap`, p1, p2)
    }
}
