/*
 * This single stateless instance serves wherever a String-to-FontChoice function is expected,
 * forwarding each call to fontOption.
 */
package com.garromex.app.companion.ui

/** Function reference to [fontOption]. */
internal object FontOptionSelector : Function1<String, com.garromex.app.companion.ui.theme.FontChoice> {
    override fun invoke(p1: String): com.garromex.app.companion.ui.theme.FontChoice {
        return fontOption(p1)
    }
}
