/*
 * Named integer codes for battle outcomes: won, lost, ran, caught.
 */
package com.garromex.app.companion.data.coop

object CoopAfter {
    const val WON = 1
    const val LOST = 2
    const val RAN = 4
    const val CAUGHT = 7
}
