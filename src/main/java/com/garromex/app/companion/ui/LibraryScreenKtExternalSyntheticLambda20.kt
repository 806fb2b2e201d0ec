/*
 * Forwards five captured values, two GbaTextMetrics, a String and two functions, in field order
 * with the composer and changed arguments to a function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenKtExternalSyntheticLambda20(@JvmField val `f$0`: GbaTextMetrics, @JvmField val `f$1`: String, @JvmField val `f$2`: Function1<*, *>, @JvmField val `f$3`: GbaTextMetrics, @JvmField val `f$4`: Function0<*>) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$3bKlTi38kFIBK3r4tfQswdXDQSg`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, composer as Composer, changed as Int)
    }
}
