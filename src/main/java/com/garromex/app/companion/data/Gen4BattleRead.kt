package com.garromex.app.companion.data

/** One decoded live in-battle read. */
class Gen4BattleRead(
    val mons: List<BattleMon>,
    val personalities: List<Long>,
    val foes: List<Mon>,
    val trainer: Boolean,
    val doubles: Boolean,
    // Foe-side target the game is asking for; null = not asking.
    val asking: Int? = null,
)
