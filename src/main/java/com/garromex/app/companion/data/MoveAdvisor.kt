package com.garromex.app.companion.data

import kotlin.math.max

/**
 * Advises whether a Pokémon should learn a move and, when its four slots are
 * full, which known move to forget for it. A move set is scored by its attack
 * coverage over the defending types plus the value of its move effects.
 */
object MoveAdvisor {
    /** Reference score used when the current set has no attacks. */
    private const val BASELINE = 30f

    /** Minimum score gain, relative to the reference score, for replacing a move. */
    private const val MIN_GAIN = 0.1f

    /** Higher bar when the new move itself is unforgettable. */
    private const val MIN_GAIN_HM = 0.3f

    /** Share of the reference score that one point of effect value is worth. */
    private const val TIER_SHARE = 0.08f

    /** Relative score difference below this counts as a tie for swaps. */
    private const val TIE = 0.01f

    /** Advice on teaching the [newMove] id to [mon]. */
    fun advise(
        mon: AdviceMon,
        newMove: Int,
        unforgettable: Set<Int> = VANILLA_HM_MOVES,
    ): MoveAdvice {
        if (mon.moves.contains(newMove)) {
            return MoveAdvice(newMove, Verdict.KNOWN, 0, emptyList(), 0f)
        }
        // Id 0 marks an empty slot, so current holds at most four real moves.
        val current = mon.moves.filter { it != 0 }

        // A move without usable data cannot be scored; report it as unsure
        // unless there is a free slot anyway.
        if (unsure(newMove)) {
            // A free slot lets the move be learned even when it cannot be scored.
            val free = current.size < 4
            return MoveAdvice(newMove, if (free) Verdict.LEARN else Verdict.UNSURE, 0,
                if (free) listOf(AdviceReason("FREE SLOT", good = true)) else emptyList(), 0f)
        }

        // Gains and effect values are measured against ref, so they weigh the same whether the set
        // is strong or weak. If the set has no attacks, its attack score is 0, and BASELINE keeps
        // the divisions below from dividing by zero.
        val ref = attackScore(mon, current).takeIf { it > 0f } ?: BASELINE
        val base = score(mon, current, ref)

        if (current.size < 4) {
            // Express the newcomer's contribution relative to ref.
            val gain = (score(mon, current + newMove, ref) - base) / ref
            return MoveAdvice(newMove, Verdict.LEARN, 0,
                listOf(AdviceReason("FREE SLOT", good = true))
                    + whyNew(mon, newMove, null, current, ref), gain)
        }

        // Only moves that are not unforgettable and can be scored may be replaced.
        val forgettable = current.filter { it !in unforgettable && !unsure(it) }
        val evals = forgettable.map { replaced ->
            val trialMoves = current.map { if (it == replaced) newMove else it }
            replaced to score(mon, trialMoves, ref)
        }
        val best = evals.maxOfOrNull { it.second }
        // Among the swaps tied with the best one, prefer dropping an attack of
        // the newcomer's type, then the weakest attack.
        val bt = if (best == null) null else lookupMove(newMove).type
        // best is only null when evals is empty, and then this filter lambda never runs. A swap
        // counts as tied when it is within 1% of ref of the best, e.g. with ref 80 any score
        // within 0.8 of best.
        val target = evals
            .filter { (best!! - it.second) / ref <= TIE }
            .minWithOrNull(
                compareBy<Pair<Int, Float>> { if (isStatus(it.first)) 1 else if (lookupMove(it.first).type == bt) 0 else 1 }
                    .thenBy { attackValue(mon, it.first) ?: Float.MAX_VALUE }
            )
        // With nothing forgettable, gain is 0, which is below MIN_GAIN, so the result is SKIP.
        val gain = if (target != null) (target.second - base) / ref else 0f
        val isHm = newMove in unforgettable
        // An unforgettable newcomer needs a larger gain to replace a move.
        return if (target != null && gain >= if (isHm) MIN_GAIN_HM else MIN_GAIN) {
            MoveAdvice(newMove, Verdict.REPLACE, target.first, whyNew(mon, newMove, target.first, current, ref), gain)
        } else {
            // An unforgettable move that would still help a little is skipped
            // because it could never be removed again.
            val reasons = if (isHm && gain >= MIN_GAIN) {
                listOf(AdviceReason("AN HM: IT STAYS FOR GOOD", good = false))
            } else whySkip(mon, newMove, current)
            MoveAdvice(newMove, Verdict.SKIP, 0, reasons, gain)
        }
    }

    /** Value of a move set: attack coverage plus effect value. */
    private fun score(mon: AdviceMon, moves: List<Int>, ref: Float): Float =
        attackScore(mon, moves) + statusScore(mon, moves, ref)

    /**
     * Average, over the defending types, of the set's best hit against each
     * type. Each hit is the move's [attackValue] times its type effectiveness.
     * Moves without an attack value add nothing here.
     */
    internal fun attackScore(mon: AdviceMon, moves: List<Int>): Float {
        val attacks = moves.mapNotNull { id ->
            val power = attackValue(mon, id) ?: return@mapNotNull null
            lookupMove(id).type to power
        }
        if (attacks.isEmpty()) return 0f
        val types = defendingTypes()
        // Takes the best hit per defending type, then averages. E.g. one attack worth 90 against
        // two types at 200% and 50% gives (180 + 45) / 2 = 112.5.
        return types.sumOf { def -> attacks.maxOf { (t, power) -> power * typeMultiplierPct(t, def, 0xFF) / 100.0 } }.toFloat() / types.size
    }

    /** Defending types from the active type table, without types 9 and 0xFF. */
    private fun defendingTypes(): List<Int> =
        activeTypeNames.keys.filter { it != 9 && it != 0xFF }.sorted()

    /**
     * Effective power of a damaging move for [mon], or null for a status move
     * or a move without stats. Moves with variable or fixed damage get a flat
     * rating. Fixed-damage moves are only scaled by accuracy; all others also
     * by STAB, the attacking stat used and priority.
     */
    internal fun attackValue(mon: AdviceMon, id: Int): Float? {
        val move = lookupMove(id)
        val ms = moveStats(id) ?: return null
        if (move.power == 0) return null
        var p = move.power.toFloat()
        // Set to false for moves whose damage does not depend on the attacker's stats.
        var direct = true // false: no STAB, stat or priority scaling
        when (ms.effect) {
            "OHKO" -> { p = 90f; direct = false }
            "LEVEL_DAMAGE" -> { p = mon.level.coerceIn(10, 100).toFloat(); direct = false } // deals the user's level
            "FURY_CUTTER", "ROLLOUT" -> p *= 1.5f
            "RECOIL", "DOUBLE_EDGE", "RECOIL_IF_MISS" -> p *= 0.9f
            "SPIT_UP", "LOW_KICK", "FLAIL", "PRESENT", "BEAT_UP", "MAGNITUDE", "WEATHER_BALL" -> p = 55f // variable power
            "SUPERPOWER" -> p *= 0.8f
            "FRUSTRATION" -> p = 70f
            "SNORE", "FAKE_OUT", "DREAM_EATER" -> p *= 0.4f
            "RETURN" -> p = 70f
            "HIDDEN_POWER" -> p = 50f
            "ENDEAVOR", "SUPER_FANG", "BIDE", "MIRROR_COAT", "PSYWAVE", "COUNTER" -> { p = 40f; direct = false }
            "SOLAR_BEAM", "SKY_ATTACK", "RECHARGE", "FOCUS_PUNCH", "RAZOR_WIND", "SKULL_BASH" ->
                p *= 0.6f
            "FUTURE_SIGHT" -> p *= 0.75f
            "FALSE_SWIPE" -> p *= 0.75f
            "EXPLOSION" -> p *= 0.25f
            "ERUPTION" -> p *= 0.7f
            "TRIPLE_KICK" -> p = 50f
            "MULTI_HIT" -> p *= 3f
            "DOUBLE_HIT", "TWINEEDLE" -> p *= 2f
            "OVERHEAT" -> p *= 0.8f
            "SONICBOOM", "DRAGON_RAGE" -> { p = 35f; direct = false }
            "SEMI_INVULNERABLE" -> p *= 0.85f
            "RAMPAGE" -> p *= 0.85f
            else -> Unit
        }
        // An accuracy of 0 counts as a sure hit.
        val hit = if (ms.accuracy == 0) 1.0f else ms.accuracy / 100f
        // Flat-damage and fixed-damage ratings skip STAB, stat share and priority. Only accuracy
        // scales them.
        if (!direct) return p * hit
        val stab = if (move.type in mon.types) 1.5f else 1f
        val priority = if (ms.priority > 0) 1.1f else 1f
        // E.g. power 80, accuracy 100, the mon's own type, full stat share and no priority give 80
        // * 1 * 1.5 * 1 * 1 = 120.
        return p * hit * stab * statShare(mon, id, move.type) * priority
    }

    /**
     * The attacking stat a move uses relative to the mon's higher attacking
     * stat, floored at 0.4. Neutral when stats are missing.
     */
    private fun statShare(mon: AdviceMon, id: Int, type: Int): Float {
        val a = mon.attack
        val sa = mon.spAttack
        if (a == null || sa == null) return 1f
        val best = max(a, sa)
        if (best <= 0) return 1f
        val used = if (physical(id, type)) a else sa
        // E.g. attack 50 and sp. atk 100 give a physical move 0.5. Attack 30 would give 0.3, which
        // is raised to 0.4.
        return (used.toFloat() / best).coerceAtLeast(0.4f)
    }

    /**
     * DS games decide physical or special per move; other games decide by type.
     */
    private fun physical(id: Int, type: Int): Boolean =
        if (isDsGame(activeGame)) DsMoveStats.physical(id) else isPhysical(type)

    /**
     * True in a DS game for a move without an effect name whose power is 0 or
     * 1: such a move cannot be scored.
     */
    fun unsure(id: Int): Boolean {
        // Only DS games are checked. Elsewhere every move counts as scorable.
        if (isDsGame(activeGame) && moveStats(id)?.effect.isNullOrEmpty()) {
            val power = lookupMove(id).power
            if (power == 0 || power == 1) return true
        }
        return false
    }

    // ---- Move effects by role ----
    // Each effect maps to a role and a value; further moves of a role already
    // in the set count for less.

    private enum class Group { INFLICT, SETUP_ATK, SETUP_SPA, SETUP_OTHER, HEAL, SHIELD, DEBUFF, WEATHER, OTHER }

    /** Role and value of a status move's effect. Unknown effects fall to OTHER/0.5. */
    private fun statusTier(effect: String): Pair<Group, Float> = when (effect) {
        "MOONLIGHT" -> Group.HEAL to 3.0f
        "SPEED_DOWN_2" -> Group.DEBUFF to 1.5f
        "ATTACK_UP" -> Group.SETUP_ATK to 1.5f
        "POISON" -> Group.INFLICT to 2.0f
        "DISABLE" -> Group.OTHER to 1.0f
        "SKETCH" -> Group.OTHER to 0.0f
        "SNATCH" -> Group.OTHER to 0.0f
        "SPIKES" -> Group.OTHER to 1.0f
        "SPLASH" -> Group.OTHER to 0.0f
        "TICKLE" -> Group.DEBUFF to 0.5f
        "BATON_PASS" -> Group.OTHER to 1.0f
        "CONVERSION" -> Group.OTHER to 0.0f
        "INGRAIN" -> Group.HEAL to 1.0f
        "HEAL_BELL" -> Group.OTHER to 1.0f
        "EVASION_DOWN" -> Group.DEBUFF to 0.5f
        "EVASION_UP" -> Group.SETUP_OTHER to 2.0f
        "DRAGON_DANCE" -> Group.SETUP_ATK to 3.0f
        "CONVERSION_2" -> Group.OTHER to 0.0f
        "CAMOUFLAGE" -> Group.OTHER to 0.0f
        "ROLE_PLAY" -> Group.OTHER to 0.0f
        "TEETER_DANCE" -> Group.INFLICT to 1.0f
        "SWAGGER" -> Group.INFLICT to 1.0f
        "SWALLOW" -> Group.HEAL to 1.0f
        "SPECIAL_DEFENSE_DOWN_2" -> Group.DEBUFF to 1.5f
        "MUD_SPORT" -> Group.OTHER to 0.0f
        "RESTORE_HP" -> Group.HEAL to 3.0f
        "FOLLOW_ME" -> Group.OTHER to 0.0f
        "LEECH_SEED" -> Group.INFLICT to 2.0f
        "TELEPORT" -> Group.OTHER to 0.0f
        "MINIMIZE" -> Group.SETUP_OTHER to 2.0f
        "WATER_SPORT" -> Group.OTHER to 0.0f
        "SPECIAL_ATTACK_UP_2" -> Group.SETUP_SPA to 3.0f
        "COSMIC_POWER" -> Group.SETUP_OTHER to 2.0f
        "SYNTHESIS" -> Group.HEAL to 3.0f
        "MORNING_SUN" -> Group.HEAL to 3.0f
        "SUBSTITUTE" -> Group.SHIELD to 2.0f
        "STOCKPILE" -> Group.SETUP_OTHER to 1.0f
        "NIGHTMARE" -> Group.OTHER to 0.0f
        "ACCURACY_DOWN" -> Group.DEBUFF to 1.0f
        "FLATTER" -> Group.INFLICT to 1.0f
        "HAIL" -> Group.WEATHER to 1.0f
        "HAZE" -> Group.OTHER to 1.0f
        "MIST" -> Group.SHIELD to 0.7f
        "REST" -> Group.HEAL to 1.5f
        "WISH" -> Group.HEAL to 3.0f
        "YAWN" -> Group.INFLICT to 2.0f
        "FOCUS_ENERGY" -> Group.SETUP_OTHER to 1.0f
        "ATTRACT" -> Group.INFLICT to 1.0f
        "CURSE" -> Group.SETUP_ATK to 3.0f
        "SLEEP" -> Group.INFLICT to 3.0f
        "TAUNT" -> Group.OTHER to 1.0f
        "TOXIC" -> Group.INFLICT to 3.0f
        "SANDSTORM" -> Group.WEATHER to 1.0f
        "DEFENSE_UP" -> Group.SETUP_OTHER to 1.0f
        "IMPRISON" -> Group.OTHER to 0.0f
        "PROTECT" -> Group.SHIELD to 1.5f
        "BELLY_DRUM" -> Group.SETUP_ATK to 3.0f
        "DEFENSE_DOWN_2" -> Group.DEBUFF to 1.5f
        "PERISH_SONG" -> Group.OTHER to 1.0f
        "SOFTBOILED" -> Group.HEAL to 3.0f
        "DEFENSE_CURL" -> Group.SETUP_OTHER to 1.0f
        "DEFENSE_DOWN" -> Group.DEBUFF to 0.5f
        "DEFENSE_UP_2" -> Group.SETUP_OTHER to 2.0f
        "SUNNY_DAY" -> Group.WEATHER to 1.0f
        "BULK_UP" -> Group.SETUP_ATK to 3.0f
        "SPEED_DOWN" -> Group.DEBUFF to 0.5f
        "SPEED_UP_2" -> Group.SETUP_OTHER to 2.0f
        "RAIN_DANCE" -> Group.WEATHER to 1.0f
        "WILL_O_WISP" -> Group.INFLICT to 2.0f
        "ATTACK_DOWN_2" -> Group.DEBUFF to 1.5f
        "SPECIAL_ATTACK_UP" -> Group.SETUP_SPA to 1.5f
        "ATTACK_DOWN" -> Group.DEBUFF to 0.5f
        "ATTACK_UP_2" -> Group.SETUP_ATK to 3.0f
        "PAIN_SPLIT" -> Group.HEAL to 2.0f
        "DESTINY_BOND" -> Group.OTHER to 1.0f
        "SPECIAL_DEFENSE_UP_2" -> Group.SETUP_OTHER to 2.0f
        "HELPING_HAND" -> Group.OTHER to 0.0f
        "SAFEGUARD" -> Group.SHIELD to 0.7f
        "CONFUSE" -> Group.INFLICT to 1.0f
        "CALM_MIND" -> Group.SETUP_SPA to 3.0f
        "RECYCLE" -> Group.OTHER to 0.0f
        "REFLECT" -> Group.SHIELD to 2.0f
        "PARALYZE" -> Group.INFLICT to 3.0f
        "CHARGE" -> Group.SETUP_OTHER to 1.0f
        "ENCORE" -> Group.OTHER to 1.0f
        "ENDURE" -> Group.SHIELD to 0.7f
        "LIGHT_SCREEN" -> Group.SHIELD to 2.0f
        "GRUDGE" -> Group.OTHER to 0.0f
        else -> Group.OTHER to 0.5f
    }

    /** Role and value of a status effect for [mon]. */
    private fun tierFor(mon: AdviceMon, effect: String): Pair<Group, Float> {
        val (group, w) = statusTier(effect)
        // Setup for the weaker attacking stat is worth little.
        val atk = mon.attack
        val spa = mon.spAttack
        if (atk != null && spa != null) {
            // Setup for a stat below 80% of the other attacking stat drops to 0.5, e.g. attack 70
            // against sp. atk 100.
            if (group == Group.SETUP_ATK && atk < spa * 0.8f) return group to 0.5f
            if (group == Group.SETUP_SPA && spa < atk * 0.8f) return group to 0.5f
        }
        return group to w
    }

    /**
     * Role and value of the secondary effect a damaging move carries, or null
     * when it has none that counts.
     */
    private fun sideEffect(effect: String) = when (effect) {
        "SPECIAL_ATTACK_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "BLAZE_KICK" -> Group.INFLICT to 2.0f
        "POISON_FANG" -> Group.INFLICT to 3.0f
        "POISON_TAIL" -> Group.INFLICT to 2.0f
        "TRI_ATTACK" -> Group.INFLICT to 2.0f
        "THUNDER" -> Group.INFLICT to 3.0f
        "BURN_HIT" -> Group.INFLICT to 2.0f
        "FREEZE_HIT" -> Group.INFLICT to 3.0f
        "PARALYZE_HIT" -> Group.INFLICT to 3.0f
        "POISON_HIT" -> Group.INFLICT to 2.0f
        "CONFUSE_HIT" -> Group.INFLICT to 1.0f
        "FLINCH_HIT" -> Group.OTHER to 1.0f
        "FLINCH_MINIMIZE_HIT" -> Group.OTHER to 1.0f
        "DEFENSE_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "SPECIAL_DEFENSE_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "ATTACK_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "SPEED_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "ACCURACY_DOWN_HIT" -> Group.DEBUFF to 1.0f
        "ATTACK_UP_HIT" -> Group.SETUP_OTHER to 1.0f
        "DEFENSE_UP_HIT" -> Group.SETUP_OTHER to 1.0f
        "ALL_STATS_UP_HIT" -> Group.SETUP_OTHER to 1.0f
        else -> null
    }

    /**
     * The value a move's own effect contributes to the set: status moves by
     * their role, damaging moves by their secondary effect scaled by the
     * chance it lands.
     */
    private fun effectTier(mon: AdviceMon, id: Int): Pair<Group, Float>? {
        val ms = moveStats(id) ?: return null
        val move = lookupMove(id)
        if (move.power == 0) return tierFor(mon, ms.effect)
        val (group, value) = sideEffect(ms.effect) ?: return null
        // The side effect counts only as often as it lands. E.g. a value of 3.0 at a 10% chance
        // gives 0.3. Chances outside 0..100 are clamped.
        return group to value * ms.effectChance.coerceIn(0, 100) / 100f
    }

    /**
     * Effect value of a set, highest first; each further effect of a role
     * already counted is worth 30%. One point is worth [TIER_SHARE] of [ref].
     */
    private fun statusScore(mon: AdviceMon, moves: List<Int>, ref: Float): Float {
        val counts = HashMap<Group, Int>()
        var t = 0.0
        // Sorted highest first so that the strongest effect of each role gets full value. E.g.
        // HEAL effects worth 3.0 and 1.0 add 3.0 + 1.0 * 0.3 = 3.3.
        for ((group, w) in moves.mapNotNull { effectTier(mon, it) }.sortedByDescending { it.second }) {
            val n = (counts[group] ?: 0) + 1
            counts[group] = n
            t += (w * if (n == 1) 1.0f else 0.3f).toDouble()
        }
        // E.g. an effect total of 3.3 with ref 60 gives 3.3 * 0.08 * 60 = 15.84.
        return t.toFloat() * TIER_SHARE * ref
    }

    /** A status move: one without base power. */
    internal fun isStatus(id: Int): Boolean = lookupMove(id).power == 0

    // ---- Type coverage ----

    private fun superTypes(mon: AdviceMon, moves: List<Int>): Set<Int> {
        // Lists the defending types that some attack in the set hits for more than 100%.
        val attacking = moves.filter { attackValue(mon, it) != null }.map { lookupMove(it).type }
        val types = defendingTypes()
        return types.filter { def -> attacking.any { typeMultiplierPct(it, def, 0xFF) > 100 } }.toSet()
    }

    private fun typeList(ids: Collection<Int>): String =
        ids.take(3).joinToString(", ") { typeLabel(typeName(it)) }

    // ---- Explanations ----

    private fun whyNew(mon: AdviceMon, newMove: Int, out: Int?, current: List<Int>, ref: Float): List<AdviceReason> {
        val reasons = mutableListOf<AdviceReason>()
        val nm = lookupMove(newMove)
        val nms = moveStats(newMove)
        // This is the set after learning: the move is appended to a free slot or put in place of
        // out.
        val after = if (out == null) current + newMove else current.map { if (it == out) newMove else it }

        if (!isStatus(newMove)) {
            val gainedCover = superTypes(mon, after) - superTypes(mon, current)
            if (gainedCover.isNotEmpty()) reasons += AdviceReason("NEW 2x ON {0}", listOf(typeList(gainedCover)), true)
            if (nm.type in mon.types) reasons += AdviceReason("YOUR TYPE: x1.5", good = true)
            if (out != null && !isStatus(out) && lookupMove(out).type == nm.type && nm.power > lookupMove(out).power)
                reasons += AdviceReason("SAME TYPE, {0} vs {1} POWER", listOf(nm.power.toString(), lookupMove(out).power.toString()), true)
            if (statShare(mon, newMove, nm.type) < 0.8f)
                reasons += AdviceReason(
                    if (physical(newMove, nm.type)) "RUNS ON ATTACK, ITS WEAKER STAT"
                    else "RUNS ON SP. ATK, ITS WEAKER STAT", good = false
                )
            // Accuracy 0 means a sure hit, so only real accuracies below 85 are reported.
            nms?.accuracy?.takeIf { it in 1..84 }?.let { reasons += AdviceReason("ACCURACY {0}%", listOf(it.toString()), false) }
        } else {
            // Falls back to 0.5, the same value statusTier gives an unknown effect.
            val tier = moveStats(newMove)?.effect?.let { tierFor(mon, it).second } ?: 0.5f
            // A value of 2 or more in tierFor, after the setup penalty, counts as strong.
            if (tier >= 2f) reasons += AdviceReason("STRONG EFFECT", good = true)
        }

        if (out != null) {
            val lostCover = superTypes(mon, current) - superTypes(mon, after)
            if (lostCover.isNotEmpty()) reasons += AdviceReason("LOSES 2x ON {0}", listOf(typeList(lostCover)), false)
            // What the replaced move adds to the current set. If that is under 10% of ref, it is
            // listed as a point in favour.
            val outValue = score(mon, current, ref) - score(mon, current - out, ref)
            if (outValue / ref < MIN_GAIN) reasons += AdviceReason("{0} DOES LITTLE", listOf(lookupMove(out).name), true)
        }
        // Good reasons first; at most three.
        return reasons.sortedByDescending { it.good }.take(3)
    }

    private fun whySkip(mon: AdviceMon, newMove: Int, current: List<Int>): List<AdviceReason> {
        val reasons = mutableListOf<AdviceReason>()
        val nm = lookupMove(newMove)
        val nms = moveStats(newMove)

        if (!isStatus(newMove)) {
            val nv = attackValue(mon, newMove) ?: 0f
            // Only a known attack of the same type whose value is at least the newcomer's counts.
            // The strongest such attack is the one named.
            val better = current.filter {
                !isStatus(it) && lookupMove(it).type == nm.type && (attackValue(mon, it) ?: 0f) >= nv
            }.maxByOrNull { attackValue(mon, it) ?: 0f }
            better?.let { reasons += AdviceReason("{0} IS BETTER", listOf(lookupMove(it).name), false) }
            if (statShare(mon, newMove, nm.type) < 0.8f)
                reasons += AdviceReason(
                    if (physical(newMove, nm.type)) "RUNS ON ATTACK, ITS WEAKER STAT"
                    else "RUNS ON SP. ATK, ITS WEAKER STAT", good = false
                )
            nms?.accuracy?.takeIf { it in 1..84 }?.let { reasons += AdviceReason("ACCURACY {0}%", listOf(it.toString()), false) }
        } else if (nms != null && tierFor(mon, nms.effect).second <= 1f) {
            reasons += AdviceReason("WEAK EFFECT", good = false)
        }
        // There is always at least one reason to show.
        if (reasons.isEmpty()) reasons += AdviceReason("ITS MOVES ARE BETTER", good = false)
        // Keeps at most two reasons, in the order they were added.
        return reasons.take(2)
    }

    /** True for a physical type: types below 9 are physical. */
    fun isPhysical(type: Int): Boolean = type < 9
}
