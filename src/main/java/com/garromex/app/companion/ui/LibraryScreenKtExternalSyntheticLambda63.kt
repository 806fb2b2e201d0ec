/*
 * Serves as content taking a BoxWithConstraintsScope: each call forwards a Float, a LazyGridState,
 * PaddingValues, an arrangement and four more captured values, then the scope, composer and
 * changed arguments, to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

/**
 * The LazyGridState object itself is passed, so any scroll changes it holds are visible to the
 * target on later calls.
 */
class LibraryScreenKtExternalSyntheticLambda63(@JvmField val `f$0`: Float, @JvmField val `f$1`: LazyGridState, @JvmField val `f$2`: PaddingValues, @JvmField val `f$3`: Arrangement.HorizontalOrVertical, @JvmField val `f$4`: Function0<*>, @JvmField val `f$5`: List<*>, @JvmField val `f$6`: Function1<*, *>, @JvmField val `f$7`: Function4<*, *, *, *, *>) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$B_OH2O6ZIT_uL1K_8P9cZI4Yhug`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, scope as BoxWithConstraintsScope, composer as Composer, changed as Int)
    }
}
