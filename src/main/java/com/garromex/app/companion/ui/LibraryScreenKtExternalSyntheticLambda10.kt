/*
 * Holds ten captured values and, on each call, passes them in field order with the composer and
 * changed arguments to a function in LibraryScreenKt, returning its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class LibraryScreenKtExternalSyntheticLambda10(@JvmField val `f$0`: LibraryGame, @JvmField val `f$1`: GbaTextMetrics, @JvmField val `f$2`: Boolean, @JvmField val `f$3`: String, @JvmField val `f$4`: GbaTextMetrics, @JvmField val `f$5`: Function3<*, *, *, *>, @JvmField val `f$6`: Boolean, @JvmField val `f$7`: Boolean, @JvmField val `f$8`: Boolean, @JvmField val `f$9`: MutableState<*>) : Function2<Any?, Any?, Any?> {

    /**
     * The MutableState reference is fixed, but the value it holds may change between calls.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$ZuqSM3sCupoidJ0yqmHs__AT9KQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, composer as Composer, changed as Int)
    }
}
