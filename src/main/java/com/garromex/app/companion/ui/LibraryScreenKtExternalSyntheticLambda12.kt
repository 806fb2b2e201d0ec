/*
 * Captures twelve values, including three no-argument functions and two trailing Ints, and
 * forwards them unchanged in field order, followed by the composer and changed arguments, to a
 * function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenKtExternalSyntheticLambda12(@JvmField val `f$0`: LibraryGame, @JvmField val `f$1`: GbaTextMetrics, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: Boolean, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: Function0<*>, @JvmField val `f$7`: Function0<*>, @JvmField val `f$8`: Function3<*, *, *, *>, @JvmField val `f$9`: Function2<*, *, *>, @JvmField val `f$10`: Int, @JvmField val `f$11`: Int) : Function2<Any?, Any?, Any?> {

    /**
     * Wrong argument types fail at the casts before the target runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$nPW_CvQp1R3HjyxSt_biT2xRVZY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer as Composer, changed as Int)
    }
}
