package com.garromex.app.companion.data

fun turnOrder(you: MonView, foe: MonView): TurnOrder? {
    val p = battleSpeed(you) ?: return null
    val f = battleSpeed(foe) ?: return null
    return when {
        p > f -> TurnOrder.YOU_FIRST
        p < f -> TurnOrder.FOE_FIRST
        else -> TurnOrder.TIE
    }
}

/** Speed as it stands in battle, paralysis included (Gen 7+ /2, else /4). */
fun battleSpeed(mon: MonView): Long? {
    // Index 2 holds speed. A missing or zero speed gives null, so turnOrder reports no order
    // rather than a tie.
    val base = mon.battleStats?.getOrNull(2)?.takeIf { it > 0 } ?: return null
    val stage = mon.statStages?.getOrNull(2) ?: 0
    val eff = staged(base, stage)
    // Integer division: a speed of 101 becomes 50 from Gen 7 on and 25 before it.
    return if (mon.status == "PAR") eff / (if (battleGeneration >= 7) 2 else 4) else eff
}

/** Find brain: dominance-based, not average-damage. Fewer turns to finish beats a
 *  slightly higher roll, and on equal turns the likelier hit wins, then a high-crit
 *  move, then the higher minimum damage. Null when fewer than two moves qualify. */
fun bestMoveIndex(attacker: MonView, defender: MonView): Int? {
    data class Pick(val index: Int, val d: DamageRange, val accuracy: Int, val highCrit: Boolean)
    val cands = attacker.moves.mapIndexedNotNull { i, m ->
        if (m.pp <= 0) return@mapIndexedNotNull null
        val st = moveStats(m.id)
        val d = damageRange(attacker, defender, m)?.takeIf { it.maxPct > 0 && it.racing } ?: return@mapIndexedNotNull null
        /**
         * A missing or zero accuracy ranks as 100, the same as a sure hit.
         */
        Pick(i, d, st?.accuracy?.takeIf { it > 0 } ?: 100, d.effect?.highCrit == true)
    }
    // A lone qualifying move gives null here. coachPlan and switchWhatIf then fall back to it
    // themselves.
    if (cands.size < 2) return null
    // minWithOrNull keeps the first of equal picks, so a full tie goes to the lowest move index.
    return cands.minWithOrNull(
        compareBy<Pick> { it.d.turnsMax }.thenBy { it.d.turnsMin }
            .thenByDescending { it.accuracy }.thenByDescending { it.highCrit }
            .thenByDescending { it.d.minPct },
    )?.index
}

/**
 * "What if you use this move?" — its damage on the foe, the foe's hardest hit back,
 * and the worst outcome over the foe's usable moves. Without [speedKnown], ties in
 * priority are never counted as you acting first.
 */
fun moveWhatIf(you: MonView, foe: MonView, move: MoveView,
               speedKnown: Boolean = true): WhatIf? {
    val back = damageRange(you, foe, move)
    val st = moveStats(move.id)
    val youPri = st?.priority ?: 0
    val order = if (speedKnown) turnOrder(you, foe) else null
    val charge = back?.effect?.charge ?: 0
    val isDelayedSelf = back?.effect?.delayed == true
    val selfFaint = back?.effect?.selfFaint == true
    // Only a knockout that needs no charge turn and lands at once can end the turn first.
    val koFirst = charge == 0 && !isDelayedSelf && back?.knocksOut == true
    fun youWin(pri: Int) = youPri > pri || (youPri == pri && order == TurnOrder.YOU_FIRST)

    // Any nonzero pp counts as usable here, negative included. bestMoveIndex requires pp > 0.
    val foeMoves = foe.moves.filter { it.pp != 0 }
    val names = hardestHit(foe, you)
    if (names == null) {
        if (back == null) return null
        // With no usable foe moves, you must still beat priority 0 for a KO_FIRST verdict.
        val lossTrade = if (foeMoves.isEmpty()) youWin(0)
                        else foeMoves.all { youWin(moveStats(it.id)?.priority ?: 0) }
        val knownReply = when {
            selfFaint -> TurnOutcome.FAINT
            lossTrade && koFirst -> TurnOutcome.KO_FIRST
            else -> null
        }
        return WhatIf(null, null, back, knownReply)
    }
    if (back?.effect?.selfFaint == true) {
        return WhatIf(names.second, names.first.name, back, TurnOutcome.FAINT)
    }
    // What the exchange means against a given foe move. KO verdicts require
    // you to win the race against THAT move, not just to survive it.
    fun replyFor(fm: MoveView): TurnOutcome {
        // Each foe move is judged on its own priority, so a priority move can turn a KO into a hit
        // taken.
        if (koFirst && youWin(moveStats(fm.id)?.priority ?: 0)) return TurnOutcome.KO_FIRST
        val fmBack = damageRange(foe, you, against(fm, you))
        return if (fmBack != null) outcomeOf(fmBack) else TurnOutcome.SURVIVE
    }
    // maxOrNull compares TurnOutcome by declaration order, so worse outcomes must be declared
    // later for this to pick the worst reply.
    val reply = foeMoves.map { replyFor(it) }.maxOrNull()
    return WhatIf(names.second, names.first.name, back, reply ?: outcomeOf(names.second))
}

/**
 * "What if you switch in?" — your best single move versus the foe's hardest hit on
 * that mon.
 */
fun switchWhatIf(mate: MonView, foe: MonView): WhatIf? {
    val asMate = asBattler(mate) ?: return null
    val names = hardestHit(foe, asMate)
    val ally = asMate.copy(moves = asMate.moves.map { against(it, foe) })
    val bi = bestMoveIndex(ally, foe)
    // When bestMoveIndex gives null, the racing move with the highest maximum damage stands in.
    val back = bi?.let { ally.moves[it] }?.let { damageRange(ally, foe, it) }
        ?: ally.moves.filter { it.pp > 0 }.mapNotNull { damageRange(ally, foe, it)?.takeIf(DamageRange::racing) }
            .maxByOrNull { it.maxPct }
    if (names == null && back == null) return null
    // There is no outcome verdict unless the foe can hit this mon.
    return WhatIf(names?.second, names?.first?.name, back, names?.second?.let(::outcomeOf))
}

/** What a hit taken means for the defender. */
private fun outcomeOf(back: DamageRange): TurnOutcome = when {
    back.knocksOut -> TurnOutcome.FAINT
    back.mayKnockOut -> TurnOutcome.MAY_FAINT
    else -> TurnOutcome.SURVIVE
}

/**
 * One move's damage from [mon] into [foe], using party stats when battle stats are missing.
 */
fun pickDamage(mon: MonView, foe: MonView, move: MoveView): DamageRange? {
    val asMon = asBattler(mon) ?: return null
    return damageRange(asMon, foe, against(move, foe))
}

/**
 * The best attacking move as chosen by [bestMoveIndex], with its damage range.
 */
fun bestPick(mon: MonView, foe: MonView): Pair<MoveView, DamageRange>? {
    val asMon = asBattler(mon) ?: return null
    val ally = asMon.copy(moves = asMon.moves.map { against(it, foe) })
    val bi = bestMoveIndex(ally, foe) ?: return null
    val move = ally.moves[bi]
    return damageRange(ally, foe, move)?.let { move to it }
}

/** The attacker's usable move with the highest maximum damage on the defender. */
fun hardestHit(attacker: MonView, defender: MonView): Pair<MoveView, DamageRange>? =
    attacker.moves.filter { it.pp != 0 }
        .mapNotNull { m ->
            val an = against(m, defender)
            damageRange(attacker, defender, an)?.let { an to it }
        }
        .maxByOrNull { it.second.maxPct }

/** The quickest, hardest exchange one mon can force on another. */
fun raceThreat(attacker: MonView, defender: MonView): RaceThreat? =
    attacker.moves
        .filter { it.pp != 0 }
        .mapNotNull { m ->
            val an = against(m, defender)
            val range = damageRange(attacker, defender, an)?.takeIf { it.maxPct > 0 } ?: return@mapNotNull null
            if (range.racing) return@mapNotNull RaceThreat(an, range, range.turnsMin, range.hitsMin)
            // A self-fainting move that can knock out counts as a one-turn threat.
            if (range.effect?.selfFaint == true && (range.knocksOut || range.mayKnockOut)) {
                // A self-fainting KO ends the exchange at once, so it ranks as one turn and one
                // hit.
                RaceThreat(an, range, 1, 1)
            } else null
        }
        .minWithOrNull(compareBy<RaceThreat> { it.turns }.thenByDescending { it.range.maxPct })

/** The move with its type effectiveness against [defender] filled in. */
fun against(mv: MoveView, defender: MonView): MoveView {
    val effect = moveEffect(mv)
    // Status moves (BP 0/1) without fixed or OHKO damage keep no effectiveness.
    if (mv.power <= 1 && effect?.fixed == null && effect?.ohko != true) return mv
    if (typeIdOf(mv.type) == 255) return mv
    val mult = chartPct(mv, defender)
    return mv.copy(vs = listOf(MoveVsFoe(defender.name, formatMultiplier(mult), mult)))
}

/**
 * The mon with battle stats; when missing, they are borrowed from its party stats
 * (HP left out) with no stat stages. Null when neither is known.
 */
fun asBattler(mon: MonView): MonView? {
    if (mon.battleStats != null) return mon
    val stats = mon.stats?.stats ?: return null
    // Fewer than six party stats cannot fill the five battle slots, so the mon gets no battler
    // view.
    if (stats.size < 6) return null
    // Party stats lose their first entry (HP) here, so stats[3] lands at index 2. Null stages read
    // as stage 0 in battleSpeed.
    return mon.copy(battleStats = listOf(stats[1], stats[2], stats[3], stats[4], stats[5]), statStages = null)
}

/** The mon with battle stats when they can be derived, otherwise unchanged. */
fun withBattleStats(mon: MonView): MonView = asBattler(mon) ?: mon

/**
 * Rank [mate] against [foe] from 0 (worst) to 3 (best). With [staying] the mon is
 * already in rather than switching in.
 */
fun switchRank(mate: MonView, foe: MonView, staying: Boolean = false): SwitchRank? {
    if (mate.hp <= 0 || mate.isEgg) return null
    val asMate = asBattler(mate) ?: return null
    // Without a best pick, fall back to the hardest racing move.
    val hit = bestPick(asMate, foe)
        ?: asMate.moves.filter { it.pp != 0 }
            .mapNotNull { m ->
                val an = against(m, foe)
                damageRange(asMate, foe, an)?.takeIf { it.racing }?.let { an to it }
            }
            .maxByOrNull { it.second.maxPct }
        ?: return null
    val (am, ar) = hit
    if (ar.maxPct <= 0 || ar.hitsMax <= 0) return null
    val yourTurns = ar.turnsMax
    val threat = raceThreat(foe, asMate)?.takeIf { it.range.maxPct > 0 }
        ?: return SwitchRank(2, 0, yourTurns, ar.maxPct)
    // A switch-in knocked out on arrival by a move that needs no charge turn ranks last.
    if (!staying && threat.turns <= 1 && (threat.range.knocksOut || threat.range.mayKnockOut)
        && (threat.range.effect?.charge ?: 0) == 0) {
        // Margin is threat.turns - 1, which is 0 for a one-turn knockout.
        return SwitchRank(0, threat.turns - 1, yourTurns, ar.maxPct)
    }
    val youFirst = moveGoesFirst(asMate, am, foe, threat.move)
    // The first call is the best case for you and the second the worst. !staying applies the
    // switch-in turn to both.
    val staying_ = race(asMate, am, foe, threat.move, youFirst, true, !staying)
    val wc = race(asMate, am, foe, threat.move, youFirst, false, !staying)
    if (staying_ == null || wc == null)
        return SwitchRank(2, 0, yourTurns, ar.maxPct)
    val grade = when {
        staying_.win -> 3
        !wc.win -> 1
        else -> 2
    }
    // The margin reported always comes from the best-case race.
    return SwitchRank(grade, staying_.margin, yourTurns, ar.maxPct)
}

/**
 * Whether your move acts before the foe's: priority first, then speed.
 * Null when the speed order is unknown or tied.
 */
fun moveGoesFirst(you: MonView, yourMove: MoveView, foe: MonView, foeMove: MoveView): Boolean? {
    val yp = moveStats(yourMove.id)?.priority ?: 0
    val fp = moveStats(foeMove.id)?.priority ?: 0
    // Different priorities decide the order before speed is looked at.
    if (yp != fp) return yp > fp
    return when (turnOrder(you, foe)) {
        TurnOrder.YOU_FIRST -> true
        TurnOrder.FOE_FIRST -> false
        else -> null
    }
}

/** Longest race, in turns, that [coachPlan] still plans for. */
const val COACH_MAX_HITS = 6

/**
 * One plan for one pairing: the move to use, how many hits it needs, whether it
 * acts first, and how the race against the foe's quickest threat ends.
 */
fun coachPlan(you: MonView, foe: MonView): CoachPlan? {
    val pick = bestMoveIndex(you, foe)
        ?: you.moves.indices.filter { i ->
            val m = you.moves[i]
            m.pp > 0 && damageRange(you, foe, m)?.let { it.racing && it.maxPct > 0 } == true
        }.singleOrNull()
        ?: return null
    val move = you.moves[pick]
    val range = damageRange(you, foe, move) ?: return null
    // A plan needing more than COACH_MAX_HITS turns is dropped, for example turnsMax 7.
    if (range.hitsMax <= 0 || range.turnsMax > COACH_MAX_HITS) return null
    val order = turnOrder(you, foe)
    val youPri = moveStats(move.id)?.priority ?: 0
    // Compared against the foe's highest-priority usable move.
    val foePri = foe.moves.filter { it.pp != 0 }.maxOfOrNull { moveStats(it.id)?.priority ?: 0 } ?: 0
    val outspeed = when {
        youPri != foePri -> youPri > foePri
        // A speed tie or unknown speed leaves outspeed null when priorities match.
        order == null || order == TurnOrder.TIE -> null
        else -> order == TurnOrder.YOU_FIRST
    }
    // Accuracy outside 1..99, including 0 and 100 or more, is reported as 100.
    val accuracy = moveStats(move.id)?.accuracy?.takeIf { it in 1..99 } ?: 100
    val charges = (range.effect?.charge ?: 0) > 0
    // KO_NOW needs you to act strictly first. A tie or unknown order falls through to the race.
    if (range.knocksOut && outspeed == true && !charges) {
        return CoachPlan(pick, move.name, 1, null, true, CoachVerdict.KO_NOW, accuracy)
    }
    val threat = raceThreat(foe, you)?.takeIf { it.range.maxPct > 0 }
        ?: return CoachPlan(pick, move.name, range.hitsMax, null, outspeed, CoachVerdict.UNKNOWN, accuracy)
    val youFirst = moveGoesFirst(you, move, foe, threat.move)
    val best = race(you, move, foe, threat.move, youFirst, true)
    val worst = race(you, move, foe, threat.move, youFirst, false)
    val verdict = when {
        best?.win == true -> CoachVerdict.WINS
        worst != null && !worst.win -> CoachVerdict.LOSES
        else -> CoachVerdict.CLOSE
    }
    return CoachPlan(pick, move.name, range.hitsMax, threat.uses, outspeed, verdict, accuracy)
}
