/*
 * Declares three plain enum constants, ANY, HIDE and ONLY, with no behavior.
 */
package com.garromex.app.companion.data

enum class Randomized {
    ANY,
    HIDE,
    ONLY,
}
