package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/** One action button of the X/Y battle menu: its word and its colors. */
class XyAction(
    val word: String,
    val light: Color,
    val dark: Color,
    val ring: Color,
    val ink: Color,
)
