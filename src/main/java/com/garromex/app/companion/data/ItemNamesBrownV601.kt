package com.garromex.app.companion.data

/**
 * V6.0.1 variant of [itemNamesBrown]: identical except that id 50 is
 * "Brick" instead of "Old Amber".
 */
val itemNamesBrownV601: Map<Int, String> = itemNamesBrown + mapOf(
    50 to "Brick",
)
