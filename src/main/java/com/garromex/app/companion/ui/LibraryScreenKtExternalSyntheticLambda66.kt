/*
 * Forwards nine captured values, an ImageVector and a String first and two Ints last, with the
 * composer and changed arguments to a function in LibraryScreenKt, returning its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class LibraryScreenKtExternalSyntheticLambda66(@JvmField val `f$0`: ImageVector, @JvmField val `f$1`: String, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: Modifier, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Boolean, @JvmField val `f$6`: Function0<*>, @JvmField val `f$7`: Int, @JvmField val `f$8`: Int) : Function2<Any?, Any?, Any?> {

    /**
     * Both casts run before the call, so wrong argument types throw without reaching the target.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$Ipja_fYODhuFytE19UBu_YRSvaI`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, composer as Composer, changed as Int)
    }
}
