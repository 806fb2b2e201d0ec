/*
 * Groups six integers for event flags, time of day, badges and trades.
 */
package com.garromex.app.companion.data

class CrystalGuideRam(
    val eventFlags: Int,
    val eventBytes: Int,
    val timeOfDay: Int,
    val badges: Int,
    val tradeFlags: Int,
    val tradeBytes: Int,
)
