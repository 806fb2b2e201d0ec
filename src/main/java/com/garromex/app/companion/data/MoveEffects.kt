/*
 * Works out each move's battle mechanics (charge and recharge turns, hit counts, recoil, drain,
 * fixed damage, crits, self stat drops and base-power rules) as a MoveEffect for damage and turn
 * calculations. moveEffect picks one source in a fixed order: the expansion table, then the DS
 * move data, then the effect name from moveEffectName mapped by moveEffectOf. dsMoveEffect
 * converts raw DS row numbers into the same MoveEffect, reusing moveEffectOf through a
 * number-to-name map before adding the packed hit range and drain. ruledPower turns a PowerRule
 * into an effective base power, and turnsFor counts turns. Several results call
 * getBattleGeneration, which reads the global MoveSplit.categories and activeGame, so they change
 * when those change.
 */
package com.garromex.app.companion.data

/**
 * Which generation's battle rules apply: 9 once move categories are loaded,
 * otherwise derived from the active game (1, 2, 5, 4 for the other DS games, else 3).
 */
public fun getBattleGeneration(): Int = when {
    // Branches are tried in order: loaded move categories override every game check, and a game
    // matching several predicates takes the first one that matches.
    MoveSplit.categories != null -> 9
    isGen1(activeGame) -> 1
    isGen2(activeGame) -> 2
    isGen5(activeGame) -> 5
    isDsGame(activeGame) -> 4
    else -> 3
}

public fun moveEffectName(id: Int): String? {
    // Ids of zero or below have no effect name.
    if (id <= 0) return null
    // A non-empty effect from moveStats wins; an empty one falls through to the vanilla table.
    moveStats(id)?.effect?.takeIf { it.isNotEmpty() }?.let { return it }
    // The vanilla table is consulted only for retail Game Boy games and ids up to 251, so id 252
    // in Crystal gives null.
    return if (activeGame in GAME_BOY_RETAIL && id <= GAME_BOY_MOVES) {
        vanillaMoveStats.getOrNull(id)?.effect
    } else {
        null
    }
}

/** This move's mechanical effect, taken from the expansion table, the DS
 *  move data, or the named move effect. Null ⇒ the base-power rules decide. */
public fun moveEffect(mv: MoveView): MoveEffect? {
    // Once expansion effects are loaded they decide alone: an id past the table's end gives null
    // without trying the other sources.
    ExpansionMoveEffects.effects?.let { return it.getOrNull(mv.id) }
    // If the DS data has a row for this id, its fx is returned even when that fx is null; only a
    // missing row falls through to the name lookup.
    if (isDsGame(activeGame)) DsMoveStats.effect(mv.id)?.let { return it.fx }
    return moveEffectOf(moveEffectName(mv.id))
}

private val GAME_BOY_RETAIL = setOf(
    GameKind.YELLOW, GameKind.RED, GameKind.BLUE,
    GameKind.GREEN_JP, GameKind.CRYSTAL, GameKind.CRYSTAL_CLEAR,
    GameKind.GOLD, GameKind.SILVER,
)
private const val GAME_BOY_MOVES = 251

/**
 * Builds a new MoveEffect on each call, and the Double-Edge divisor is read from the generation at
 * call time: 4 (a quarter of the damage) in Gen 1 and 2, otherwise 3.
 */
public fun moveEffectOf(effect: String?): MoveEffect? =
    // Named move-effect handles; any other name (or null) has no special effect.
    when (effect) {
        "SOLAR_BEAM" -> MoveEffect(charge = 1)
        "SKY_ATTACK" -> MoveEffect(charge = 1, highCrit = true)
        "RAZOR_WIND" -> MoveEffect(charge = 1)
        "SKULL_BASH" -> MoveEffect(charge = 1)
        "SEMI_INVULNERABLE" -> MoveEffect(charge = 1)
        "RECHARGE" -> MoveEffect(recharge = 1)

        "MULTI_HIT" -> MoveEffect(hitsMin = 2, hitsMax = 5)
        "DOUBLE_HIT" -> MoveEffect(hitsMin = 2, hitsMax = 2)
        "TWINEEDLE" -> MoveEffect(hitsMin = 2, hitsMax = 2)
        "TRIPLE_KICK" -> MoveEffect(hitsMin = 3, hitsMax = 3, tripleKick = true)

        "DOUBLE_EDGE" -> MoveEffect(recoilDiv = if (getBattleGeneration() <= 2) 4 else 3)
        "RECOIL" -> MoveEffect(recoilDiv = 4)
        "ABSORB" -> MoveEffect(drains = true)
        "DREAM_EATER" -> MoveEffect(drains = true, condition = MoveCondition.TARGET_ASLEEP)

        "EXPLOSION" -> MoveEffect(selfFaint = true)
        "RETURN" -> MoveEffect(unknownDamage = true)

        "SONICBOOM" -> MoveEffect(fixed = FixedDamage.AMOUNT, amount = 20)
        "DRAGON_RAGE" -> MoveEffect(fixed = FixedDamage.AMOUNT, amount = 40)
        "SUPER_FANG" -> MoveEffect(fixed = FixedDamage.HALF_HP)
        "LEVEL_DAMAGE" -> MoveEffect(fixed = FixedDamage.LEVEL)
        "PSYWAVE" -> MoveEffect(fixed = FixedDamage.PSYWAVE)
        "ENDEAVOR" -> MoveEffect(fixed = FixedDamage.ENDEAVOR)

        "OHKO" -> MoveEffect(ohko = true)

        "COUNTER" -> MoveEffect(unknownDamage = true)
        "MIRROR_COAT" -> MoveEffect(unknownDamage = true)

        "FOCUS_PUNCH" -> MoveEffect(condition = MoveCondition.NOT_HIT_FIRST)
        "FAKE_OUT" -> MoveEffect(condition = MoveCondition.FIRST_TURN)
        "SNORE" -> MoveEffect(condition = MoveCondition.USER_ASLEEP)

        "PRESENT" -> MoveEffect(unknownDamage = true)
        "LOW_KICK" -> MoveEffect(unknownDamage = true)
        "FRUSTRATION" -> MoveEffect(unknownDamage = true)
        "SPIT_UP" -> MoveEffect(unknownDamage = true)
        "BEAT_UP" -> MoveEffect(unknownDamage = true)
        "BIDE" -> MoveEffect(unknownDamage = true)
        "FALSE_SWIPE" -> MoveEffect(leavesOne = true)
        "FUTURE_SIGHT" -> MoveEffect(delayed = true)

        "FURY_CUTTER" -> MoveEffect(power = PowerRule.FURY_CUTTER)
        "ROLLOUT" -> MoveEffect(power = PowerRule.ROLLOUT)
        "MAGNITUDE" -> MoveEffect(power = PowerRule.MAGNITUDE)
        "FLAIL" -> MoveEffect(power = PowerRule.FLAIL)
        "SMELLINGSALT" -> MoveEffect(power = PowerRule.SMELLINGSALT)
        "REVENGE" -> MoveEffect(power = PowerRule.REVENGE)
        "ERUPTION" -> MoveEffect(power = PowerRule.ERUPTION)
        "FACADE" -> MoveEffect(power = PowerRule.FACADE)
        "BLAZE_KICK" -> MoveEffect(highCrit = true)
        "POISON_TAIL" -> MoveEffect(highCrit = true)
        "HIGH_CRITICAL" -> MoveEffect(highCrit = true)

        "SUPERPOWER" -> MoveEffect(selfDrops = listOf(0, 1), selfDropBy = 1)
        "OVERHEAT" -> MoveEffect(selfDrops = listOf(3), selfDropBy = 2)

        else -> null
    }

/**
 * dsMoveEffect returns null for effect numbers above this before Gen 5.
 */
private const val LAST_GEN4_EFFECT = 276

// DS effect numbers that share their behaviour with a named effect.
private val GEN3_EFFECT_NUMBERS = mapOf(
    7 to "EXPLOSION", 87 to "LEVEL_DAMAGE",
    130 to "SONICBOOM", 41 to "DRAGON_RAGE",
    40 to "SUPER_FANG", 88 to "PSYWAVE",
    189 to "ENDEAVOR", 38 to "OHKO",
    29 to "MULTI_HIT", 44 to "DOUBLE_HIT",
    77 to "TWINEEDLE", 104 to "TRIPLE_KICK",
    151 to "SOLAR_BEAM", 39 to "RAZOR_WIND",
    145 to "SKULL_BASH", 155 to "SEMI_INVULNERABLE",
    75 to "SKY_ATTACK", 80 to "RECHARGE",
    154 to "BEAT_UP", 161 to "SPIT_UP",
    122 to "PRESENT", 121 to "RETURN",
    123 to "FRUSTRATION", 196 to "LOW_KICK",
    89 to "COUNTER", 144 to "MIRROR_COAT",
    26 to "BIDE", 48 to "RECOIL",
    198 to "DOUBLE_EDGE", 3 to "ABSORB",
    8 to "DREAM_EATER", 92 to "SNORE",
    170 to "FOCUS_PUNCH", 158 to "FAKE_OUT",
    101 to "FALSE_SWIPE", 148 to "FUTURE_SIGHT",
    204 to "OVERHEAT", 182 to "SUPERPOWER",
    169 to "FACADE", 190 to "ERUPTION",
    99 to "FLAIL", 126 to "MAGNITUDE",
    171 to "SMELLINGSALT", 117 to "ROLLOUT",
    119 to "FURY_CUTTER", 185 to "REVENGE",
    43 to "HIGH_CRITICAL", 200 to "BLAZE_KICK",
    209 to "POISON_TAIL",
)

/**
 * Effect for a raw DS move-data row: its effect number, the packed hit range
 * (high nibble = max hits, low nibble = min hits) and the signed drain percentage.
 */
public fun dsMoveEffect(effect: Int, hits: Int = 0, drain: Int = 0): MoveEffect? {
    // Effect numbers past Gen 4's table only mean something from Gen 5 on.
    if (effect > LAST_GEN4_EFFECT && getBattleGeneration() < 5) return null
    // Numbers shared with a named effect reuse moveEffectOf, so both paths give identical results.
    var fx = GEN3_EFFECT_NUMBERS[effect]?.let(::moveEffectOf)
    // Only numbers missing from the map reach this table.
    if (fx == null) fx = when (effect) {
        217 -> MoveEffect(power = PowerRule.WAKE_UP_SLAP)
        218 -> MoveEffect(selfDrops = listOf(2), selfDropBy = 1)
        219 -> MoveEffect(power = PowerRule.GYRO_BALL)
        221 -> MoveEffect(power = PowerRule.BRINE)
        222, 227, 233, 235, 245, 291 -> MoveEffect(unknownDamage = true)
        229 -> MoveEffect(selfDrops = listOf(1, 4), selfDropBy = 1)
        230 -> MoveEffect(power = PowerRule.PAYBACK)
        237 -> MoveEffect(power = PowerRule.WRING_OUT)
        // Divisor 3 means recoil of a third of the damage dealt.
        253, 262 -> MoveEffect(recoilDiv = 3)
        255, 256, 263, 272, 311, 331, 332 -> MoveEffect(charge = 1)
        // Divisor 2 means recoil of half the damage dealt.
        269 -> MoveEffect(recoilDiv = 2)
        282 -> MoveEffect(hitsDefense = true)
        283 -> MoveEffect(power = PowerRule.VENOSHOCK)
        // Sets both crit flags, so this effect is treated as always landing a critical hit.
        288 -> MoveEffect(highCrit = true, alwaysCrit = true)
        293 -> MoveEffect(power = PowerRule.ELECTRO_BALL)
        297 -> MoveEffect(targetAttack = true)
        302 -> MoveEffect(power = PowerRule.ECHOED_VOICE)
        305 -> MoveEffect(power = PowerRule.STORED_POWER)
        310 -> MoveEffect(power = PowerRule.HEX)
        317 -> MoveEffect(power = PowerRule.ACROBATICS)
        // Fixed damage equal to the user's HP, combined with the user fainting.
        320 -> MoveEffect(selfFaint = true, fixed = FixedDamage.USER_HP)
        334 -> MoveEffect(selfDrops = listOf(2, 1, 4), selfDropBy = 1)
        else -> null
    }
    // A packed hit range overrides the hit count, except for Triple Kick's own rule.
    val lo = hits and 0xF
    // For example hits = 0x52 gives lo 2 and hi 5, so 2 to 5 hits; 0x11 has hi 1 and changes
    // nothing.
    val hi = hits ushr 4
    // Requires at least two hits at most and a non-zero min no larger than the max.
    if (hi > 1 && lo in 1..hi && fx?.tripleKick != true) {
        fx = fx?.copy(hitsMin = lo, hitsMax = hi) ?: MoveEffect(hitsMin = lo, hitsMax = hi)
    }
    // A negative drain is recoil, kept as the damage divisor (-25 % → 1/4).
    if (drain < 0) {
        // The divisor is 100 over the recoil percent: -25 gives 4, -33 gives 3, and -150 gives 0,
        // raised to 1; this replaces any recoil divisor set earlier.
        fx = fx?.copy(recoilDiv = (100 / -drain).coerceAtLeast(1))
            ?: MoveEffect(recoilDiv = (100 / -drain).coerceAtLeast(1))
    }
    // A positive drain marks the move as draining unless its damage is fixed.
    if (drain > 0 && fx?.fixed == null) {
        fx = fx?.copy(drains = true) ?: MoveEffect(drains = true)
    }
    // Null when neither the number nor the hit and drain fields imply anything.
    return fx
}

/**
 * Effective base power under a special base-power rule, given the battle
 * context. `use` = 1-based consecutive use (Fury Cutter, Rollout, Echoed Voice).
 */
public fun ruledPower(
    rule: PowerRule?,
    base: Int,
    use: Int,
    user: MonView,
    target: MonView,
    low: Boolean,
): Int = when (rule) {
    // These rules leave base power as given.
    null, PowerRule.REVENGE, PowerRule.PAYBACK -> base
    // Doubles on each use with at most four doublings, then caps at 160: base 10 gives 10, 20, 40,
    // 80, 160 and stays at 160.
    PowerRule.FURY_CUTTER -> (base shl (use - 1).coerceAtMost(4)).coerceAtMost(160)
    // Doubles for five uses, then restarts: base 30 gives 480 on use 5 and 30 again on use 6.
    PowerRule.ROLLOUT -> base shl ((use - 1) % 5)
    PowerRule.FLAIL -> flailPower(user)
    // The low flag picks the lowest listed power of 10 over 150.
    PowerRule.MAGNITUDE -> if (low) 10 else 150
    PowerRule.SMELLINGSALT -> if (target.status == "PAR") base * 2 else base
    // Scales with remaining HP: base 150 at 50 of 200 HP gives 37; the result is never below 1.
    PowerRule.ERUPTION ->
        if (user.maxHp <= 0) base else (user.hp * base / user.maxHp).coerceAtLeast(1)
    PowerRule.FACADE -> if (user.status in setOf("BRN", "PSN", "TOX", "PAR")) base * 2 else base
    PowerRule.WAKE_UP_SLAP -> if (target.status == "SLP") base * 2 else base
    // Doubles once the target is at half its max HP or lower.
    PowerRule.BRINE -> if (target.maxHp > 0 && target.hp * 2 <= target.maxHp) base * 2 else base
    // At full HP this gives 120, plus 1 in Gen 4 and earlier; 1 of 200 HP gives 0, raised to 1.
    PowerRule.WRING_OUT -> if (target.maxHp <= 0) 1
        else (target.hp * 120 / target.maxHp + if (getBattleGeneration() <= 4) 1 else 0)
            .coerceAtLeast(1)
    // Power is 25 × target speed ÷ user speed + 1, capped at 150: speeds 50 against 200 give 101;
    // an unknown speed gives 0.
    PowerRule.GYRO_BALL -> {
        val userSpeed = speedOf(user)
        val targetSpeed = speedOf(target)
        if (userSpeed == null || targetSpeed == null) 0 else
            (25L * targetSpeed / userSpeed.coerceAtLeast(1L) + 1L).toInt().coerceAtMost(150)
    }
    // Uses the whole-number ratio of user to target speed: 250 against 100 gives 2, so 80; a ratio
    // of 0 gives 40.
    PowerRule.ELECTRO_BALL -> {
        val userSpeed = speedOf(user)
        val targetSpeed = speedOf(target)
        if (userSpeed == null || targetSpeed == null) 0 else when (
            val ratio = userSpeed / targetSpeed.coerceAtLeast(1L)
        ) {
            1L -> 60
            2L -> 80
            3L -> 120
            else -> if (ratio >= 4L) 150 else 40
        }
    }
    // Any status other than empty or OK doubles the power.
    PowerRule.HEX -> if (target.status.isNotEmpty() && target.status != "OK") base * 2 else base
    PowerRule.VENOSHOCK -> if (target.status == "PSN" || target.status == "TOX") base * 2 else base
    // Doubles only when low is false and the user has no held item by id or by object.
    PowerRule.ACROBATICS -> if (low || user.heldItemId != 0 || user.heldItem != null) base else base * 2
    // Adds 20 for each positive stat stage; negative stages count as zero, so +2 and +1 add 60.
    PowerRule.STORED_POWER -> base + 20 * (user.statStages.orEmpty().sumOf { it.coerceAtLeast(0) })
    // Grows by base each use, capped at 200.
    PowerRule.ECHOED_VOICE -> (base * use).coerceAtMost(200)
}

/**
 * Speed is index 2 of the battle stats and stages; a missing or non-positive stat gives null, and
 * a missing stage counts as 0.
 */
private fun speedOf(mon: MonView): Long? {
    val base = mon.battleStats?.getOrNull(2)?.takeIf { it > 0 } ?: return null
    val stage = mon.statStages?.getOrNull(2) ?: 0
    return staged(base, stage)
}

/**
 * Remaining HP is scaled to 64 in Gen 4 and to 48 otherwise, then compared with thresholds; 10 of
 * 100 HP outside Gen 4 gives 4, so 150.
 */
private fun flailPower(user: MonView): Int {
    // With no usable max HP the lowest power, 20, is returned.
    if (user.maxHp <= 0) return 20
    val p = getBattleGeneration() == 4
    val scale = if (p) 64 else 48
    val hp = user.hp * scale / user.maxHp
    return when {
        hp <= 1 -> 200
        hp <= (if (p) 5 else 4) -> 150
        hp <= (if (p) 12 else 9) -> 100
        hp <= (if (p) 21 else 16) -> 80
        hp <= (if (p) 42 else 32) -> 40
        else -> 20
    }
}

/** Turns taken by `uses` consecutive uses, counting charge and recharge turns. */
public fun turnsFor(uses: Int, fx: MoveEffect?): Int = when {
    // Each use costs its charge turns plus one, and every use except the last adds recharge: three
    // charge-1 uses take 6 turns, three recharge-1 uses take 5.
    uses <= 0 -> 0
    // Int.MAX_VALUE passes through unchanged instead of being multiplied.
    uses == Int.MAX_VALUE -> Int.MAX_VALUE
    else -> (fx?.charge ?: 0).let { charge -> uses * (1 + charge) + (uses - 1) * (fx?.recharge ?: 0) }
}
