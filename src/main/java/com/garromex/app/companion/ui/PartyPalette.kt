package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour scheme for the party screen: slot colours per state, nameplate text, HP bar,
 * status ball and empty-slot styling.
 */
internal data class PartyPalette(
    // Slot colours per slot state.
    val normal: PartySlotColors,
    val selected: PartySlotColors,
    val fainted: PartySlotColors,
    // Defaults to the fainted colours with the selected outline.
    val selectedFainted: PartySlotColors = fainted.copy(outline = selected.outline),
    // Nameplate text and gender symbol colours, each with its shadow.
    val text: Color,
    val textShadow: Color,
    val male: Color,
    val maleShadow: Color,
    val female: Color,
    val femaleShadow: Color,
    // HP bar: frame, inner, label and per-level fill colours.
    val hpFrame: Color,
    val hpInner: Color,
    val hpLabel: Color,
    val hpLabelShade: Color,
    val hpGreen: HpBarColors,
    val hpYellow: HpBarColors,
    val hpRed: HpBarColors,
    val hpEmpty: HpBarColors,
    // Status ball colours, keyed by character.
    val ball: Map<Char, Color>,
    // Alpha applied to empty slots.
    val emptyAlpha: Float = 0.35f,
    // Empty-slot colours; null when not set.
    val empty: PartySlotColors? = null,
    // Corner chamfer size; 0 = square corners.
    val chamfer: Int = 0,
    // Empty-slot line colour; null when not set.
    val emptyLines: Color? = null,
    // Whether the nameplate text is drawn in a text box.
    val textBox: Boolean = false,
)
