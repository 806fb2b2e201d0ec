package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk

/** Layout constants for the field HUD. */
private val HUD_ROW_WIDTH: Dp = 268.5.dp
/**
 * Alpha runs from 0 to 1, so 0.65 leaves the party panel 65% opaque.
 */
private const val PARTY_PANEL_ALPHA = 0.65f

// ─── XY-style action buttons ──────────────────────────────────────────────────────────────────────

private val WILD_BUTTON = XyAction(
    label = tk("WILD"),
    top = Color(0xFF8ED870),
    topSel = Color(0xFF3C9A30),
    glow = Color(0xFF3FA034),
    bottom = Color(0xFF1C3814),
    icon = null,
)

/**
 * The leading FF in each colour is full alpha, so every layer is opaque.
 */
private val TOUCH_BUTTON = XyAction(
    label = tk("TOUCH"),
    top = Color(0xFFF6BE62),
    topSel = Color(0xFFE08A24),
    glow = Color(0xFFE0922C),
    bottom = Color(0xFF4A2A0E),
    icon = null,
)

/**
 * Neutral greys: red, green and blue are equal in every colour here.
 */
private val COMPANION_BUTTON = XyAction(
    label = tk("COMPANION"),
    top = Color(0xFFE8E8E8),
    topSel = Color(0xFF9A9A9A),
    glow = Color(0xFF8A8A8A),
    bottom = Color(0xFF2A2A2A),
    icon = null,
)
