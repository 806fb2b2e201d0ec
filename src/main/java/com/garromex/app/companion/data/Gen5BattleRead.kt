package com.garromex.app.companion.data

/**
 * One parsed read of the Gen-5 battle state: our mons, the opposing side, the opponent's
 * active slot, and the trainer/doubles flags.
 */
internal class Gen5BattleRead(
    val mons: List<BattleMon>,
    val foes: List<Mon>,
    val foeActive: Int,
    val trainer: Boolean,
    val doubles: Boolean,
    val own: Map<Int, BattleMon> = emptyMap(),
)
