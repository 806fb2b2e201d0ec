package com.garromex.app.companion.ui

import androidx.compose.ui.unit.IntRect

import com.garromex.app.companion.SkinFit

/**
 * The placed touch geometry of a companion, with its optional skin fit, whether
 * the dpad resolves eight directions, and the regions left out of hit testing.
 */
class TouchHitModel(
    val placed: TouchGeometry.Placed,
    val fit: SkinFit?,
    val eightWay: Boolean,
    /** Regions excluded from hit testing. */
    val excluded: List<IntRect> = emptyList(),
)
