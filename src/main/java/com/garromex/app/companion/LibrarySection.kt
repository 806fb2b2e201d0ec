/*
 * Defines three library sections, each labelled with its own name in capitals.
 */
package com.garromex.app.companion

enum class LibrarySection(val label: String) { GAMES("GAMES"), TOOLS("TOOLS"), SETTINGS("SETTINGS") }
