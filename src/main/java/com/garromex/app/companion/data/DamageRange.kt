package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tr

/** Damage of one use of a move, lowest and highest roll, in HP. */
data class UseDamage(val min: Long, val max: Long)

data class DamageRange(
    val minPct: Int,
    val maxPct: Int,
    val knocksOut: Boolean,
    // Uncertain KO. Only meaningful when knocksOut is false — a guaranteed KO
    // takes precedence.
    val mayKnockOut: Boolean = false,
    val hitsMin: Int = 0,
    val hitsMax: Int = 0,
    // Move mechanics the hit count can't express (self-KO, OHKO, delayed hits,
    // turn conditions such as "first turn" or "if not hit first").
    val effect: MoveEffect? = null,
    // The move can never knock the defender out; stated plainly rather than
    // shown as a damage range.
    val cantKo: Boolean = false,
    // The damage depends on the defender's current HP (Endeavor, leave-at-1 moves).
    val fixedDamage: Boolean = false,
) {
    // Turns the KO takes once the move's mechanic is accounted for.
    val turnsMin: Int get() = turnsFor(hitsMin, effect)
    val turnsMax: Int get() = turnsFor(hitsMax, effect)

    /** Whether the hit count describes a real KO race: false for self-KO, OHKO,
     *  can't-KO, no hits, delayed hits and moves tied to a turn condition. */
    val racing: Boolean get() =
        !(effect?.selfFaint == true || (effect?.ohko == true) || cantKo || hitsMax <= 0 ||
          effect?.delayed == true || effect?.condition == MoveCondition.FIRST_TURN ||
          effect?.condition == MoveCondition.NOT_HIT_FIRST)

   val label: String
       get() = when {
            // A guaranteed KO is checked first, so it outranks mayKnockOut.
            knocksOut -> tr("KO")
            mayKnockOut -> tr("KO?")
            // Equal bounds give "40%", otherwise "35-42%".
            minPct == maxPct -> "$minPct%"
            else -> "$minPct-$maxPct%"
        }

    // The HITS row: a mechanic label, the turns a mechanic stretches the KO to, or
    // the number of hits to KO; null when none of these applies.
    val hitsLabel: String?
        get() = when {
            // Mechanic labels are checked before any count, in this order, so self-KO outranks
            // OHKO and can't-KO.
            effect?.selfFaint == true -> tr("SELF-KO")
            effect?.ohko == true -> tr("OHKO")
            cantKo -> tr("CAN'T KO")
            effect?.condition == MoveCondition.FIRST_TURN -> tr("1ST TURN")
            effect?.condition == MoveCondition.NOT_HIT_FIRST -> tr("IF NOT HIT")
            effect?.delayed == true -> tr("LANDS LATER")
            else -> {
                val t = turnsMin
                when {
                    // Turns are shown only when the mechanic stretches the KO past the hit count
                    // on a damaging move within four hits; "?" marks an uncertain hit count.
                    effect != null && maxPct > 0 && t > hitsMin && hitsMin <= 4 ->
                        if (hitsMin == hitsMax) tr("{0} TURNS", t) else tr("{0} TURNS?", t)
                    // A single hit, or more than four, gets no label.
                    hitsMin > 1 && hitsMin <= 4 ->
                        if (hitsMin == hitsMax) tr("{0}HKO", hitsMin) else tr("{0}HKO?", hitsMin)
                    else -> null
                }
            }
        }
}

const val MAX_HITS_SHOWN = 4

/** Most uses simulated when counting how many it takes to knock the defender out. */
private const val MAX_USES_COUNTED = 12

/**
 * What one use of [mv] does to [defender], as a percentage of its max HP, with
 * the kill flags and the number of uses needed at the high and low roll.
 *
 * Returns null when the damage can't be modelled; callers omit the figure.
 */
fun damageRange(
    attacker: MonView,
    defender: MonView,
    mv: MoveView,
    formula: DamageFormula = MoveSplit.formula
): DamageRange? {
    if (defender.maxHp <= 0 || attacker.level !in 1..100) return null
    val effect = moveEffect(mv)
    if (effect?.unknownDamage == true) return null
    if (effect?.ohko == true) return ohkoRange(attacker, defender, mv, effect)
    val lo = useDamage(attacker, defender, mv, effect, formula = formula) ?: return null
    val max = defender.maxHp.toLong()
    val hp = defender.hp.toLong()
    // Endeavor and moves that leave the foe at 1 HP depend on the current HP.
    val fixed = effect?.fixed == FixedDamage.ENDEAVOR || effect?.leavesOne == true
    if (lo.max <= 0L) return DamageRange(0, 0, false, effect = effect, fixedDamage = fixed)
    val pctLo = (lo.min * 100L / max).toInt()
    // The low percentage rounds down and the high one rounds up, so the range always covers the
    // real damage. With min 37, max 45 and 120 max HP, that gives 30 (from 30.8) and 38 (from
    // 37.5).
    val pctHi = ((lo.max * 100L + max - 1L) / max).toInt()
    val usesHigh = usesToDefeat(hp, fixed, attacker, defender, mv, effect, formula, false)
    val usesLow = usesToDefeat(hp, fixed, attacker, defender, mv, effect, formula, true)
    return DamageRange(
        pctLo, pctHi,
        knocksOut = !fixed && hp in 1..lo.min,
        mayKnockOut = !fixed && hp > lo.min && hp <= lo.max,
        usesHigh, usesLow,
        effect = effect, fixedDamage = fixed
    )
}

/** Uses needed to bring [hp] to zero, taking the smallest ([useMin]) or the
 *  largest damage of each use; the user's self-drops apply between uses.
 *  0 when the defender is already down, MAX_VALUE when the HP-dependent move
 *  can't be counted or no kill comes within [MAX_USES_COUNTED] uses. */
private fun usesToDefeat(
    hp: Long, fixed: Boolean, attacker: MonView, defender: MonView, mv: MoveView,
    effect: MoveEffect?, formula: DamageFormula, useMin: Boolean
): Int {
    if (hp <= 0L) return 0
    // Endeavor and leave-at-1 moves are never counted as finishing the foe, so the count is
    // reported as unreachable.
    if (fixed) return Int.MAX_VALUE
    var left = hp
    var user = attacker
    for (u in 1..MAX_USES_COUNTED) {
        // The defender gets the HP left after earlier uses. Half-HP damage and the leave-at-1 cap
        // then shrink from use to use.
        val ud = useDamage(user, defender.copy(hp = left.toInt()), mv, effect, u, formula)
            ?: return Int.MAX_VALUE
        val d = if (useMin) ud.min else ud.max
        // A zero hit can never finish the foe.
        if (d <= 0L) return Int.MAX_VALUE
        left -= d
        if (left <= 0L) return u
        user = afterUse(user, effect)
    }
    return Int.MAX_VALUE
}

/** Damage of one use of [mv], the [use]-th in a row. Null when no damage can
 *  be modelled (status move, missing battle stats). */
fun useDamage(
    attacker: MonView,
    defender: MonView,
    mv: MoveView,
    fx: MoveEffect? = moveEffect(mv),
    use: Int = 1,
    formula: DamageFormula = MoveSplit.formula
): UseDamage? {
    val hp = defender.hp.toLong()
    // Moves gated on sleep or on the first turn deal nothing outside their condition.
    val gate = fx?.condition
    if (gate == MoveCondition.TARGET_ASLEEP && defender.status != "SLP") return UseDamage(0, 0)
    if (gate == MoveCondition.USER_ASLEEP && attacker.status != "SLP") return UseDamage(0, 0)
    if (gate == MoveCondition.FIRST_TURN && use > 1) return UseDamage(0, 0)
    val raw = if (fx?.fixed != null) fixedDamage(attacker, defender, mv, fx)
        else formulaDamage(attacker, defender, mv, fx, use, formula) ?: return null
    if (fx?.leavesOne == true) {
        val cap = hp - 1
        // The damage is capped at HP - 1 and never goes below 0. At 30 HP, a raw 40..50 becomes
        // 29..29, and a defender at 0 HP takes 0.
        return UseDamage(raw.min.coerceAtMost(cap).coerceAtLeast(0), raw.max.coerceAtMost(cap).coerceAtLeast(0))
    }
    return raw
}

/** One use of the standard damage formula. */
private fun formulaDamage(
    attacker: MonView, defender: MonView, mv: MoveView,
    effect: MoveEffect?, use: Int, formula: DamageFormula
): UseDamage? {
    // Calculated-power moves (Magnitude, Flail, Gyro Ball, ...) carry a base
    // power of 0 or 1 in the move data: their real power comes from the battle,
    // so a database power <= 1 does not mean "can't hurt" for them.
    val calcPower = effect?.power?.let { it in POWER_FROM_BATTLE } == true
    if (mv.power <= 1 && !calcPower) return null
    val kind = moveKind(mv)?.takeIf { it != MoveKind.STATUS } ?: return null
    // Both sides need battle stats.
    attacker.battleStats ?: return null
    val defenseBase = defender.battleStats ?: return null
    val delayed = effect?.delayed == true && battleGeneration <= 4
    // A delayed hit in Gen 4 and earlier ignores the type matchup.
    val pct = if (delayed) 100 else (mv.vs.firstOrNull()?.pct ?: return null)
    // Physical/special by the move's class; some special moves hit Defense.
    val (atkIdx, defIdx) = if (kind == MoveKind.PHYSICAL) 0 to 1
        else if (effect?.hitsDefense == true) 3 to 1 else 3 to 4
    // Some moves use the target's attacking stat instead of the user's.
    val atkView = if (effect?.targetAttack == true) defender else attacker
    val atkStat = atkView.battleStats?.getOrNull(atkIdx) ?: return null
    val atkEff = staged(atkStat, atkView.statStages?.getOrNull(atkIdx) ?: 0)
    val defStat = defenseBase.getOrNull(defIdx) ?: return null
    // Defense is kept at 1 or more because hitDamage divides by it.
    val defEff = staged(defStat, defender.statStages?.getOrNull(defIdx) ?: 0).coerceAtLeast(1)
    // Self-fainting moves halve the target's Defense in Gen 4 and earlier.
    val defEffSd = if (effect?.selfFaint == true && battleGeneration <= 4)
        (defEff / 2).coerceAtLeast(1) else defEff
    // An immune target takes nothing.
    if (pct == 0) return UseDamage(0, 0)
    // Delayed hits get no same-type bonus.
    val stab = !delayed && sameTypeBonus(mv, attacker)
    val minEffectivePower = ruledPower(effect?.power, mv.power, use, attacker, defender, true)
    val maxEffectivePower = ruledPower(effect?.power, mv.power, use, attacker, defender, false)
    if (minEffectivePower <= 0 || maxEffectivePower <= 0) return null

    // Hit n uses n times the power, so a base of 10 gives 10, 20 and 30. Both totals assume every
    // hit lands at the highest power and differ only in the roll.
    val hits = if (effect?.tripleKick == true) {
            // Each hit of a triple kick gains power; both bounds count every hit.
            val hitNumbers = 1..effect.hitsMax
            val minTotal = hitNumbers.sumOf { n ->
                hitDamage(attacker, atkEff, defEffSd, effect, formula, stab, pct, maxEffectivePower * n, 85)
            }
            val maxTotal = hitNumbers.sumOf { n ->
                hitDamage(attacker, atkEff, defEffSd, effect, formula, stab, pct, maxEffectivePower * n, 100)
            }
            minTotal to maxTotal
        } else {
            val maxDmg = hitDamage(attacker, atkEff, defEffSd, effect, formula, stab, pct, maxEffectivePower, 100)
            val minDmg = hitDamage(attacker, atkEff, defEffSd, effect, formula, stab, pct, minEffectivePower, 85)
            val hits = effect?.hitsMax ?: 1
            val minHits = effect?.hitsMin ?: 1
            // The low bound takes the fewest hits at the lowest roll and the high bound the most
            // hits at the top roll. At 17..20 per hit over 2..5 hits, that is 34..100.
            minDmg * minHits to maxDmg * hits
        }
    return UseDamage(hits.first, hits.second)
}

private val POWER_FROM_BATTLE = setOf(
    PowerRule.FLAIL, PowerRule.MAGNITUDE, PowerRule.GYRO_BALL,
    PowerRule.WRING_OUT, PowerRule.ELECTRO_BALL
)

/** One hit under [formula] at the given random roll (85–100). [effect]
 *  supplies structural flags (alwaysCrit). */
private fun hitDamage(
    attacker: MonView, atkEff: Long, defEffSd: Long,
    effect: MoveEffect?, formula: DamageFormula, stab: Boolean, pct: Int,
    power: Int, roll: Int
): Long {
    // Each division truncates in this order. Level 50, power 80, 100 attack against 100 defense:
    // 22*80*100/100/50 = 35, plus 2 makes 37.
    val pre30 = (2L * attacker.level / 5 + 2) * power * atkEff / defEffSd / 50 + 2
    // A guaranteed critical hit is x1.5 from Gen 6 on, x2 before.
    val pre31 = if (effect?.alwaysCrit == true) {
        if (battleGeneration >= 6) pre30 * 3 / 2
        else pre30 * 2
    } else pre30
    return when (formula) {
        DamageFormula.GEN3 -> {
            val pre32 = if (stab) pre31 * 3 / 2 else pre31
            (pre32 * pct / 100 * roll / 100).coerceAtLeast(1)
        }
        DamageFormula.EXPANSION -> expansionRoll(pre31, roll, stab, pct)
    }
}

private fun fixedDamage(
    attacker: MonView, defender: MonView, mv: MoveView, effect: MoveEffect
): UseDamage {
    val pct = (mv.vs.firstOrNull()?.pct ?: chartPct(mv, defender))
    if (pct == 0) return UseDamage(0, 0)
    val lv = attacker.level.toLong()
    val hp = defender.hp.toLong()
    return when (effect.fixed) {
        FixedDamage.AMOUNT    -> UseDamage(effect.amount.toLong(), effect.amount.toLong())
        FixedDamage.LEVEL     -> UseDamage(lv, lv)
        // At level 40, Gen 2 and earlier gives 1..59 and later generations give 20..60.
        FixedDamage.PSYWAVE   -> if (battleGeneration <= 2) UseDamage(1, (lv * 3 / 2 - 1).coerceAtLeast(1))
            else UseDamage((lv / 2).coerceAtLeast(1), lv * 3 / 2)
        // This is 0 when the user's HP is not below the target's.
        FixedDamage.ENDEAVOR  -> { val d = (hp - attacker.hp).coerceAtLeast(0); UseDamage(d, d) }
        FixedDamage.USER_HP   -> UseDamage(attacker.hp.toLong().coerceAtLeast(0), attacker.hp.toLong().coerceAtLeast(0))
        // A target with HP left always takes at least 1, so at 1 HP it takes 1.
        FixedDamage.HALF_HP   -> { val d = (hp / 2).coerceAtLeast(if (hp > 0) 1L else 0L); UseDamage(d, d) }
        null                  -> UseDamage(0, 0) // unreachable: caller gates on fixed != null
    }
}

/** OHKO moves land only against an equal-or-lower level and fail on immunity. */
private fun ohkoRange(
    attacker: MonView, defender: MonView, mv: MoveView, effect: MoveEffect
): DamageRange {
    val possible = attacker.level >= defender.level &&
        (mv.vs.firstOrNull()?.pct ?: chartPct(mv, defender)) != 0
    // A kill is never certain, only possible, and only when the target still has HP. It takes one
    // use at best and has no bounded count at worst.
    if (possible) return DamageRange(100, 100, false, defender.hp > 0, 1, Int.MAX_VALUE, effect)
    return DamageRange(0, 0, false, effect = effect)
}

/** The user after one use of the move, with its self-inflicted stat drops applied. */
fun afterUse(user: MonView, fx: MoveEffect?): MonView {
    if (fx == null || fx.selfDrops.isEmpty()) return user
    val stages = (user.statStages ?: MutableList(5) { 0 }).toMutableList()
    while (stages.size < 5) stages.add(0)
    for (idx in fx.selfDrops)
        // The list is a new copy, so the caller's stages are untouched. Five slots guarantee every
        // dropped index exists, and stages never fall below -6.
        stages[idx.toInt()] = (stages[idx] - fx.selfDropBy).coerceAtLeast(-6)
    return user.copy(statStages = stages)
}

/** The type-chart percentage of [mv] against all of [defender]'s types; 100
 *  when the move's type is unknown. */
fun chartPct(mv: MoveView, defender: MonView): Int {
    val moveTypeId = typeIdOf(mv.type)
    if (moveTypeId == 255) return 100
    val types = defender.types.map { typeIdOf(it) }
    return moveMultiplierPct(mv.name, moveTypeId, types.getOrElse(0) { 255 }, types.getOrElse(1) { 255 }, types.getOrElse(2) { 255 })
}

/** The expansion's damage roll: random factor, then same-type bonus and type
 *  multiplier in 4096ths, never below 1. */
fun expansionRoll(base: Long, roll: Int, stab: Boolean, pct: Int): Long {
    var x = base * roll / 100
    if (stab) x = halfDown(x, 6144)
    // The percentage becomes 4096ths, so 50% is 2048 and 200% is 8192.
    return halfDown(x, pct * 4096L / 100).coerceAtLeast(1)
}

private fun halfDown(value: Long, multiplier: Long): Long {
    val product = value * multiplier
    val half = 2048L
    // Exact halves round down: 3 * 6144 is 4.5 in 4096ths, and this returns 4.
    return (product + half - 1L) shr 12
}

/** A stat after [stage] stat stages (clamped to -6..6): (2+n)/2 up, 2/(2-n) down. */
fun staged(stat: Int, stage: Int): Long {
    val n = stage.coerceIn(-6, 6)
    // At 100 base, stage +2 gives 200 and stage -1 gives 66.
    return if (n >= 0) stat.toLong() * (2 + n) / 2 else stat.toLong() * 2 / (2 - n)
}

/** Whether [attacker] gets the same-type bonus for [mv], using the move's
 *  effective type when it differs from the listed one. */
fun sameTypeBonus(mv: MoveView, attacker: MonView): Boolean {
    val typeId = typeIdOf(mv.type)
    val userTypeIds = attacker.types.map { typeIdOf(it) }
    val moveType = moveTypeFor(mv.name, typeId, userTypeIds)
    // When the move keeps its listed type, the type names are compared. Otherwise the effective
    // type id is checked against the user's type ids.
    return if (moveType == typeId) attacker.types.contains(mv.type) else userTypeIds.contains(moveType)
}
