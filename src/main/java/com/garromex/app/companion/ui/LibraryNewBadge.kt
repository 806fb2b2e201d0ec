package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.i18n.tk

/** The NEW tag beside the title of a game added since the library was last opened; smaller on a short screen. */
@Composable
fun LibraryNewBadge(shortScreen: Boolean) {
    OptionBadge(tk("NEW"), rememberGbaTextMetrics(if (shortScreen) 0.75f else 1f), color = OptionColors.newBadge)
}
