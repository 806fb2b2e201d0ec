package com.garromex.app.companion.ui

/** Um texto exibido na asa; [accent] destaca o texto. */
class WingFact(val text: String, val accent: Boolean = false)
