package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density

import com.garromex.app.companion.data.MonView

/** The party box's content, laid out inside a BoxWithConstraints. */
internal fun partyBoxContent(
    density: Density,
    view: MonView,
    palette: PartyPalette,
    active: Boolean,
    state: State<Any?>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    layoutPartyBox(density, view, palette, active, state, this)
}
