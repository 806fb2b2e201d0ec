package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.i18n.tk

/** The SAVE tag of a library row whose game has a save. */
@Composable
fun LibSaveBadge() {
    OptionBadge(tk("SAVE"), rememberGbaTextMetrics(0.75f), color = OptionColors.success)
}
