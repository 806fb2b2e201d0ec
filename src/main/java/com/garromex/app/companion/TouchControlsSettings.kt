/*
 * Gives the default side panel width and names new custom layouts.
 */
package com.garromex.app.companion

const val SIDE_PANEL_DEFAULT_WIDTH = 0.50f

// first free number not already taken
fun customName(taken: List<TouchCustom>): String =
    customLayoutName(taken.map { it.name })

/**
 * With MY LAYOUT 1 and 3 taken, this returns MY LAYOUT 2.
 */
fun customLayoutName(taken: List<String>): String =
    generateSequence(1) { it + 1 }.map { "MY LAYOUT $it" }.first { it !in taken }
