/*
 * Captures fourteen values, a LibraryGame first and three Ints last, and forwards them by position
 * with the composer and changed arguments to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

/**
 * Values are fixed at construction, so each call repeats the same inputs; differing inputs need a
 * new instance.
 */
class LibraryScreenKtExternalSyntheticLambda59(@JvmField val `f$0`: LibraryGame, @JvmField val `f$1`: GbaTextMetrics, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: Boolean, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: String, @JvmField val `f$7`: Function0<*>, @JvmField val `f$8`: Function0<*>, @JvmField val `f$9`: Function3<*, *, *, *>, @JvmField val `f$10`: Function2<*, *, *>, @JvmField val `f$11`: Int, @JvmField val `f$12`: Int, @JvmField val `f$13`: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$gEYG94XyhRSd6gwUufwLnrSHJA4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer, changed as Int)
    }
}
