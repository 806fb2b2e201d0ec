/*
 * Bundles tab-bar inputs as a (Composer, Int) -> Unit function that forwards them, then the
 * Composer and int, to companionScreenPart44.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.ui.theme.TabBarPlace

/** Internal composable lambda class for CompanionScreen part 44. */
internal class CompanionScreenLambda44(
    val `$isLandscape`: Boolean,
    val `$place`: TabBarPlace,
    val `$tryTab`: (Any) -> Any,
    val `$entries`: List<Any>,
    val `$currentTab`: State<Any>,
    val `$onSwipe`: (Any) -> Any?,
    val `$idx`: Int,
    val `$snap`: SnapshotView,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(p1: Composer, p2: Int) {
        // $currentTab is a State holder, so the callee reads the tab current at each call, while
        // $idx stays the value captured at construction.
        companionScreenPart44(`$isLandscape`, `$place`, `$tryTab`, `$entries`, `$currentTab`,
            `$onSwipe`, `$idx`, `$snap`, p1, p2)
    }
}
