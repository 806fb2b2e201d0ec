package com.garromex.app.companion.data

private const val RACE_TURNS = 30

// Outcome of a race: whether you KO the foe, and then your HP left in percent,
// otherwise minus the foe's HP left in percent (at least 1).
internal data class RaceEnd(val win: Boolean, val margin: Int)

private data class Racer(var mon: MonView, val move: MoveView, val fx: MoveEffect?) {
    // Damage of a queued delayed hit, or -1 when none is queued.
    var pending = -1L
    /**
     * Turns until the queued hit lands. Set to 2, it lands at the end of the turn after the use,
     * since landPending also counts down on the turn of the use.
     */
    var pendingIn = 0
    var resting = false
    var charged = false
    var uses = 0
    // Whether this side took damage during the current turn; read by the
    // not-hit-first condition and revenge's doubled power.
    var hitThisTurn = false
}

private fun act(user: Racer, foe: Racer, low: Boolean, foeMovedBefore: Boolean) {
    if (user.mon.hp <= 0 || foe.mon.hp <= 0) return
    val fx = user.fx
    // A recharging side spends this action resting.
    if (user.resting) {
        user.resting = false
        return
    }
    // A charging move spends its first action only charging. The next action fires it and clears
    // the flag.
    if ((fx?.charge ?: 0) > 0 && !user.charged) { user.charged = true; return }
    user.charged = false
    user.uses++

    if (fx != null && fx.delayed) {
        // Only one delayed hit can be queued at a time. A use made while one is queued still
        // counts in uses but queues nothing.
        if (user.pending < 0) {
            val d = useDamage(user.mon, foe.mon, user.move, fx, user.uses) ?: return
            user.pending = if (low) d.min else d.max
            user.pendingIn = 2
        }
        return
    }

    val d = useDamage(user.mon, foe.mon, user.move, fx, user.uses) ?: return
    var raw = if (low) d.min else d.max
    // This move fails if the user was already hit earlier in this turn.
    if (fx?.condition == MoveCondition.NOT_HIT_FIRST && user.hitThisTurn) raw = 0
    if (fx?.power == PowerRule.REVENGE && user.hitThisTurn) raw *= 2
    if (fx?.power == PowerRule.PAYBACK && foeMovedBefore) raw *= 2
    // Damage is capped at the foe's HP so recoil and drain use the HP actually removed. For
    // example, a raw hit of 80 on 30 HP deals 30, and with recoilDiv 3 the recoil is 10.
    val dealt = raw.coerceAtMost(foe.mon.hp.toLong())
    foe.mon = foe.mon.copy(hp = (foe.mon.hp - dealt).toInt())
    if (dealt > 0) foe.hitThisTurn = true

    var afterHp = user.mon.hp.toLong()
    if (fx?.selfFaint == true) afterHp = 0
    val recoilDiv = fx?.recoilDiv
    // Any hit that deals damage costs at least 1 HP of recoil.
    if (recoilDiv != null && recoilDiv > 0 && dealt > 0) afterHp -= (dealt / recoilDiv).coerceAtLeast(1)
    if (fx?.drains == true && dealt > 0) afterHp = (afterHp + (dealt / 2).coerceAtLeast(1)).coerceAtMost(user.mon.maxHp.toLong())
    user.mon = afterUse(user.mon.copy(hp = afterHp.coerceAtLeast(0).toInt()), fx)
    // There is no recharge turn when the foe has fainted.
    if ((fx?.recharge ?: 0) > 0 && foe.mon.hp > 0) user.resting = true
}

private fun landPending(racer: Racer, target: Racer) {
    if (racer.pending < 0) return
    racer.pendingIn--
    if (racer.pendingIn > 0) return
    val d = racer.pending.coerceAtMost(target.mon.hp.toLong())
    target.mon = target.mon.copy(hp = (target.mon.hp - d).toInt())
    racer.pending = -1
}

// Plays your move against the foe's for up to RACE_TURNS turns with fixed
// rolls: with `worst` you deal minimum damage and the foe maximum, otherwise
// the other way round.
internal fun race(
    you: MonView,
    yourMove: MoveView,
    foe: MonView,
    foeMove: MoveView,
    youFirst: Boolean?,
    worst: Boolean,
    freeHit: Boolean = false,
): RaceEnd? {
    if (you.hp <= 0 || foe.hp <= 0 || you.maxHp <= 0 || foe.maxHp <= 0) return null
    val ours = Racer(you, yourMove, moveEffect(yourMove))
    val theirs = Racer(foe, foeMove, moveEffect(foeMove))
    // When the order is unknown, the worst case lets the foe act first.
    val speedFirst = youFirst ?: !worst
    // The foe gets one action before the first turn.
    if (freeHit) act(theirs, ours, !worst, false)
    for (turn in 1..RACE_TURNS) {
        ours.hitThisTurn = false
        theirs.hitThisTurn = false
        if (ours.mon.hp <= 0 || theirs.mon.hp <= 0) break
        if (speedFirst) {
            act(ours, theirs, worst, false); act(theirs, ours, !worst, true)
        } else {
            act(theirs, ours, !worst, false); act(ours, theirs, worst, true)
        }
        // Delayed hits land at the end of the turn, before the KO check.
        landPending(ours, theirs)
        landPending(theirs, ours)
        if (ours.mon.hp <= 0 || theirs.mon.hp <= 0) break
    }
    val youKoed = theirs.mon.hp <= 0 && ours.mon.hp > 0
    // Example: 45 HP left of 120 gives 37. A foe at 1 of 300 rounds to 0 and is reported as -1.
    val pct = if (youKoed) (ours.mon.hp * 100 / you.maxHp) else -(theirs.mon.hp * 100 / foe.maxHp).coerceAtLeast(1)
    return RaceEnd(youKoed, pct)
}
