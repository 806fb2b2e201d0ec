/*
 * Serves as content taking a BoxWithConstraintsScope: each call hands ten captured values, among
 * them LibraryPresentation, LibraryActions, LibraryFocus and LibraryShowcase, then the scope,
 * composer and changed arguments, to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibraryActions

class LibraryScreenKtExternalSyntheticLambda60(@JvmField val `f$0`: LibraryPresentation, @JvmField val `f$1`: LibraryActions, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: GbaTextMetrics, @JvmField val `f$4`: Function2<*, *, *>, @JvmField val `f$5`: LibraryFocus, @JvmField val `f$6`: Function3<*, *, *, *>, @JvmField val `f$7`: LibraryShowcase, @JvmField val `f$8`: Function1<*, *>, @JvmField val `f$9`: Function4<*, *, *, *, *>) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * The scope is supplied per call, not stored, so the target uses whatever scope the caller
     * passes.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$JlJtU_V8nT8NbPLtuAu0XYej2EA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, scope as BoxWithConstraintsScope, composer as Composer, changed as Int)
    }
}
