/*
 * Forwards eight captured values, among them a Modifier and a String, in field order plus the
 * composer and changed arguments to a function in LibraryScreenKt, and returns what that function
 * returns.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class LibraryScreenKtExternalSyntheticLambda13(@JvmField val `f$0`: GbaTextMetrics, @JvmField val `f$1`: String, @JvmField val `f$2`: Function3<*, *, *, *>, @JvmField val `f$3`: Modifier, @JvmField val `f$4`: Function0<*>, @JvmField val `f$5`: Boolean, @JvmField val `f$6`: Function2<*, *, *>, @JvmField val `f$7`: Function3<*, *, *, *>) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$Z0bun2qcr131EtgYzYAFeHf6z6A`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, composer as Composer, changed as Int)
    }
}
