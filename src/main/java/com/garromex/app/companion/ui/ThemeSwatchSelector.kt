/*
 * This single stateless instance forwards a string to themeSwatch and returns the Composer-taking
 * function it builds.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal object ThemeSwatchSelector : Function1<String, Function2<Composer, Int, Unit>> {
    override fun invoke(p1: String): Function2<Composer, Int, Unit> {
        return themeSwatch(p1)
    }
}
