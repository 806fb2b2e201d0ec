/*
 * Captures sixteen values, a LibrarySection first and three Ints last, and on each call forwards
 * them in field order with the composer and changed arguments to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibrarySection

/**
 * Field order must match the target's parameter order exactly, because invoke passes f$0 through
 * f$15 by position.
 */
class LibraryScreenKtExternalSyntheticLambda4(@JvmField val `f$0`: LibrarySection, @JvmField val `f$1`: GbaTextMetrics, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: Function1<*, *>, @JvmField val `f$4`: Modifier, @JvmField val `f$5`: Boolean, @JvmField val `f$6`: Boolean, @JvmField val `f$7`: Float, @JvmField val `f$8`: Boolean, @JvmField val `f$9`: Function3<*, *, *, *>, @JvmField val `f$10`: Function3<*, *, *, *>, @JvmField val `f$11`: Function2<*, *, *>, @JvmField val `f$12`: Function3<*, *, *, *>, @JvmField val `f$13`: Int, @JvmField val `f$14`: Int, @JvmField val `f$15`: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$Jh2wUaGwmQwkBH8fsEBrx3hG46g`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer as Composer, changed as Int)
    }
}
