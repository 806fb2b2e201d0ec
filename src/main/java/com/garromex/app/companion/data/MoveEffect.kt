package com.garromex.app.companion.data

/** A move's effect parameters. A `false` boolean, `0` int or `null` field means that parameter
 *  does not apply to the move. */
data class MoveEffect(
    val selfFaint: Boolean = false,     // the user faints after the move
    val fixed: FixedDamage? = null,     // damage that bypasses type math
    val amount: Int = 0,                // fixed damage amount
    val ohko: Boolean = false,          // one-hit-KO move
    val hitsMin: Int = 1, val hitsMax: Int = 1,  // range of hit counts
    val tripleKick: Boolean = false,    // Triple Kick-style escalating hits
    val charge: Int = 0,                // turns spent charging before the hit
    val recharge: Int = 0,              // turns the user must rest afterwards
    val unknownDamage: Boolean = false, // damage can't be computed ahead of time
    val recoilDiv: Int = 0,             // recoil = damage dealt ÷ N (3 = ⅓)
    val drains: Boolean = false,        // the user drains HP from the damage dealt
    val selfDrops: List<Int> = emptyList(), // stats the user drops
    val selfDropBy: Int = 0,            // stages the user's stats drop by
    val power: PowerRule? = null,       // a formula for power, not a number
    val condition: MoveCondition? = null, // fails unless the condition holds
    val leavesOne: Boolean = false,     // the target is left at 1 HP instead of fainting
    val delayed: Boolean = false,       // hits some turns later
    val highCrit: Boolean = false,      // high critical-hit ratio
    val alwaysCrit: Boolean = false,    // always a critical hit
    val targetAttack: Boolean = false,  // damage uses the target's Attack, not the user's
    val hitsDefense: Boolean = false,   // hits the target's Defense instead
)
