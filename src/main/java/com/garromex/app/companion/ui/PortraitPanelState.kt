package com.garromex.app.companion.ui

import kotlin.ranges.IntRange

/**
 * Layout state of the portrait controls panel.
 *
 * @property hinge the hinge span to keep clear, or null when there is none.
 */
data class PortraitPanelState(
    val enabled: Boolean = false,
    val ratio: Float = 0.87096775f,
    val hidden: Boolean = false,
    val underGame: Boolean = true,
    val expand: Boolean = false,
    val padStrip: Int = 0,
    val hinge: IntRange? = null,
    val controlsBelowHinge: Boolean = false,
    val canHide: Boolean = true,
)
