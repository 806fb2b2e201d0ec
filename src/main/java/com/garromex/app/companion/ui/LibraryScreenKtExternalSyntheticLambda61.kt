/*
 * Captures fourteen values, including a LibraryPresentation, LibraryActions, a Modifier and three
 * trailing Ints, and forwards them by position with the composer and changed arguments to a
 * function in LibraryScreenKt.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibraryActions

class LibraryScreenKtExternalSyntheticLambda61(@JvmField val `f$0`: LibraryPresentation, @JvmField val `f$1`: LibraryActions, @JvmField val `f$2`: GbaTextMetrics, @JvmField val `f$3`: GbaTextMetrics, @JvmField val `f$4`: Function1<*, *>, @JvmField val `f$5`: Modifier, @JvmField val `f$6`: LibraryFocus, @JvmField val `f$7`: Function2<*, *, *>, @JvmField val `f$8`: Function3<*, *, *, *>, @JvmField val `f$9`: LibraryShowcase, @JvmField val `f$10`: Function4<*, *, *, *, *>, @JvmField val `f$11`: Int, @JvmField val `f$12`: Int, @JvmField val `f$13`: Int) : Function2<Any?, Any?, Any?> {

    /**
     * The casts throw before the target runs if either argument has the wrong type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return LibraryScreenKt.`$r8$lambda$UxTjlfjG1uiRgbno8ZtaaVCplLY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer, changed as Int)
    }
}
