package com.garromex.app.companion.data

/**
 * One coach plan: a single move and the fight-out it leads to.
 * [first] is who strikes first: true = you, false = them, null = tie.
 * [accuracy] is the chance this plan connects, 0–100.
 */
data class CoachPlan(
    val moveIndex: Int,      // 0-indexed move slot
    val move: String,
    val hits: Int,           // hits to KO the foe with this plan
    val foeHits: Int?,       // hits the foe needs to KO you, or null if unknown
    val first: Boolean?,     // who strikes 1st: true = you, false = them, null = tie
    val verdict: CoachVerdict,
    val accuracy: Int = 100  // % chance this plan connects (0–100)
)
