/*
 * Acts as three-argument content taking a BoxWithConstraintsScope: each call passes twelve
 * captured values, then the scope, composer and changed arguments, to a function in
 * LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibrarySection

class LibraryScreenKtExternalSyntheticLambda3(@JvmField val `f$0`: Function2<*, *, *>, @JvmField val `f$1`: LibrarySection, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: GbaTextMetrics, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Function1<*, *>, @JvmField val `f$6`: Boolean, @JvmField val `f$7`: Boolean, @JvmField val `f$8`: Function3<*, *, *, *>, @JvmField val `f$9`: Function3<*, *, *, *>, @JvmField val `f$10`: Float, @JvmField val `f$11`: Function3<*, *, *, *>) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * The scope arrives with each call rather than being captured, so the target works with
     * whatever scope the caller supplies at that moment.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$yRG1R1EUId0JcG4eYRjIuR00_NM`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, scope as BoxWithConstraintsScope, composer as Composer, changed as Int)
    }
}
