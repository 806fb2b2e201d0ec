package com.garromex.app.companion.ui

// Boxes with 30 slots are laid out in six columns, all others in five.
private fun boxColumns(slots: Int): Int = if (slots == 30) 6 else 5
