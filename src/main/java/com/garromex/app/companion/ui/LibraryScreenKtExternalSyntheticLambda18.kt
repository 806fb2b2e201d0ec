/*
 * Forwards seven captured values, among them a Float, a List and a Long, with the composer and
 * changed arguments to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenKtExternalSyntheticLambda18(@JvmField val `f$0`: Boolean, @JvmField val `f$1`: Function0<*>, @JvmField val `f$2`: Float, @JvmField val `f$3`: Boolean, @JvmField val `f$4`: List<*>, @JvmField val `f$5`: Boolean, @JvmField val `f$6`: Long) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$yDX2IBrLn12ZCfjPWvfD1pCaNKw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer as Composer, changed as Int)
    }
}
