package com.garromex.app.companion.data

/**
 * The natures' names by index (0-24, nature = personality % 25). The tree holds only the localized
 * ports' tables (natureNames* in GameText*Gen), no English one, so this stays empty until it is
 * found; a nature without a name shows its number.
 */
val NATURE_NAMES: List<String> = emptyList()

fun natureName(nature: Int): String = NATURE_NAMES.getOrNull(nature) ?: "#$nature"
