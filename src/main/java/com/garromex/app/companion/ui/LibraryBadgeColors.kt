/*
 * Fixed ARGB badge colors, and blockedShadow is a partly transparent black.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

// The library badge colors.
object LibraryBadgeColors {
    val blocked = Color(0xFF202020)
    val blockedShadow = Color(0x99000000)
    val kit = Color(0xFF6A4FC8)
}
