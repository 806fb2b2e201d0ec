/*
 * Immutable palette for one party slot: four frame colors, a band defaulting to light, plus
 * optional overrides.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

data class PartySlotColors(
    val outline: Color,
    val light: Color,
    val fill: Color,
    val shade: Color,
    val band: Color = light,
    // Optional overrides; null keeps the default.
    val text: Color? = null,
    val textShadow: Color? = null,
    val stripe: Color? = null,
)
