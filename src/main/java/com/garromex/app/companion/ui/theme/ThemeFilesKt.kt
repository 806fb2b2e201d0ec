@file:JvmName("ThemeFilesKt")

package com.garromex.app.companion.ui.theme

/**
 * Wears the font saved with [spec], if it has one.
 */
fun wearThemeFont(spec: ThemeSpec) {
    // When no font file is found, the current font stays.
    CustomLook.fontNamed(CustomLook.themeFonts[spec.id])?.let(AppFonts::wear)
}
