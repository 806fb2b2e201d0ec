/*
 * Value type pairing a width and height with right and bottom flags.
 */
package com.garromex.app.companion.ui

internal data class HudCornerItem(public val w: Float, public val h: Float, public val right: Boolean, public val bottom: Boolean, )
