/*
 * Holds a band's top and bottom, plus left and right x values at each.
 */
package com.garromex.app.companion.ui

class DiagonalBand(
    val top: Int,
    val bottom: Int,
    val leftTopX: Int,
    val leftBottomX: Int,
    val rightTopX: Int,
    val rightBottomX: Int,
    val emptyStripeRow: Int,
)
