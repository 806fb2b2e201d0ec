/*
 * Forwards twelve captured values, ending with a LibraryGame, in field order with the composer and
 * changed arguments to a function in LibraryScreenKt, returning its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenKtExternalSyntheticLambda58(@JvmField val `f$0`: Function3<*, *, *, *>, @JvmField val `f$1`: Boolean, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: Function2<*, *, *>, @JvmField val `f$4`: String, @JvmField val `f$5`: GbaTextMetrics, @JvmField val `f$6`: String, @JvmField val `f$7`: Boolean, @JvmField val `f$8`: Boolean, @JvmField val `f$9`: Boolean, @JvmField val `f$10`: Boolean, @JvmField val `f$11`: LibraryGame) : Function2<Any?, Any?, Any?> {

    /**
     * A composer that is not a Composer, or a changed value that is not an Int, throws at the
     * cast.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$kgCjbhPPqwxxxlilPpGEfg71JUY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer as Composer, changed as Int)
    }
}
