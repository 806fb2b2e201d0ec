package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Palette of the X/Y-style battle menu.
 */
object XyColors {
    /**
     * Every color here is opaque, with alpha FF.
     */
    val outline = Color(0xFF2B8E26)

    // Button rim.
    val rimTop = Color(0xFFB4ED88)
    val rimBottom = Color(0xFF6CAF4B)

    // Button face.
    val faceTop = Color(0xFFEEF0E8)
    val faceBottom = Color(0xFFD6D8CF)
    /**
     * faceLow sits outside the faceTop/faceBottom pair and is plain white.
     */
    val faceLow = Color(0xFFFFFFFF)

    // Selected tab.
    val tabTop = Color(0xFFA9E585)
    val tabBottom = Color(0xFF4B9829)

    // HP panel frame and label.
    val hpFrame = Color(0xFF222222)
    val hpLabel = Color(0xFFBBBBBB)

    // HP bar fill, each with its darker shade.
    val hpHigh = Color(0xFF00F200)
    val hpHighDark = Color(0xFF00A300)
    val hpMid = Color(0xFFF8D800)
    val hpMidDark = Color(0xFFC09000)
    val hpLow = Color(0xFFF84040)
    val hpLowDark = Color(0xFFB01818)

    // Name text and gender marks.
    val name = Color(0xFF202020)
    /**
     * Gender marks get their own colors, apart from the name text.
     */
    val male = Color(0xFF2E8CF0)
    val female = Color(0xFFF04848)

    // Panel backdrop, top to bottom.
    val backTop = Color(0xFFB2D6A4)
    val backBottom = Color(0xFF8DBC96)

    // Panel stripe.
    val stripe = Color(0xFF7FA77A)
}
