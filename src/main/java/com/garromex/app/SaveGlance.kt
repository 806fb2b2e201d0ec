/*
 * Holds summary data for a save; null fields mean the value is absent.
 */
package com.garromex.app

class SaveGlance(
    val trainer: String,
    val trainerId: Int,
    val playTime: String?,
    val money: Long?,
    val badges: Pair<Int, Int>?,
    val dexCaught: Int?,
    val party: List<GlanceMon>,
    val tools: List<SaveTool>,
)
