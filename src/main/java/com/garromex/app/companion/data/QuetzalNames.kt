package com.garromex.app.companion.data

/**
 * Every count defaults to 0.
 */
data class QuetzalNames(
    val species: Int = 0,
    val moves: Int = 0,
    val items: Int = 0,
    val places: Int = 0,
)
