package com.garromex.app.companion.data

private const val MON_PERSONALITY = 0
private const val MON_MOVE1 = 13
private const val MON_IS_EGG = 45
private const val MOVE_SURF = 57L

private fun le16(v: Int): ByteArray = byteArrayOf(v.toByte(), (v shr 8).toByte())

private fun le32(v: Long): ByteArray = ByteArray(4) { (v shr (it * 8)).toInt().toByte() }

/** Null when the hooks check out and the field is free; otherwise why no script may run. */
private fun centerGate(fns: FieldItemFns, busy: Boolean, g: GameCalls): CenterResult? =
    if (fns.pc != null && fieldItemCodeMatches(fns, g::read) && pcCodeMatches(fns.pc, g::read)) {
        if (!busy && g.call(fns.fieldControlsLocked) == 0L) null else CenterResult.NOT_NOW
    } else {
        CenterResult.FAILED
    }

/** The party mon's address if the slot still holds the same non-egg mon, else the refusal. */
private fun centerMon(fns: FieldItemFns, slot: Int, personality: Long, g: GameCalls): Pair<Int?, CenterResult?> {
    val party = fns.party ?: return null to CenterResult.FAILED
    val count = (g.read(party.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
    if (slot in 0 until count) {
        val mon = (party.party + slot * party.monStride).toInt()
        if ((g.call(party.getMonData, mon, MON_PERSONALITY) and 0xFFFFFFFFL) != personality) {
            return null to CenterResult.PARTY_CHANGED
        }
        if (g.call(party.getMonData, mon, party.isEggField) != 0L) {
            return null to CenterResult.EGG
        }
        return mon to null
    }
    return null to CenterResult.PARTY_CHANGED
}

/** Copies the script to its fixed buffer and hands it to the game's script setup. */
private fun runScript(fns: FieldItemFns, script: ByteArray, g: GameCalls): CenterResult {
    if (!g.write(0x0203FFD8L, script)) return CenterResult.FAILED
    val pc = fns.pc!!
    g.call(pc.setupScript, 0x0203FFD8)
    return CenterResult.OK
}

fun centerHeal(fns: FieldItemFns, c: PokemonCenter.Found, busy: Boolean, g: GameCalls): CenterResult = runCatching {
    centerGate(fns, busy, g)?.let { return it }
    val s = byteArrayOf() + le16(c.heal) + byteArrayOf() + le16(c.healSong) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerNickname(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    val nick = c.nickname ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    // Re-check the mon after the gates
    centerMon(fns, slot, personality, g).second?.let { return it }
    // A traded mon's nickname can't be changed
    c.otIdNotPlayers?.let {
        g.write(c.var8004, le16(slot))
        g.call(it)
        if (g.read(c.varResult, 1)[0].toInt() and 0xFF != 0) return CenterResult.TRADED
    }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(nick) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerForget(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long,
    moveIndex: Int, move: Int, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    val forget = c.forget ?: return CenterResult.FAILED
    val p = fns.party ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    val (addr, failed) = centerMon(fns, slot, personality, g)
    if (failed != null) return failed
    val field = p.monFieldShift + MON_MOVE1

    val moves = (0 until 4).map { g.call(p.getMonData, addr!!, field + it) }
    if (moveIndex < 0 || moveIndex >= 4) return CenterResult.PARTY_CHANGED
    if (moves[moveIndex] != move.toLong() || move == 0) return CenterResult.PARTY_CHANGED
    // Refuse to forget the only move, or Surf when no other party mon knows it
    if (moves.count { it != 0L } <= 1) return CenterResult.LAST_MOVE
    if (move.toLong() == MOVE_SURF && !HmFree.active) {
        val n = (g.read(p.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
        val others = (0 until n).filter { it != slot }
        val otherSurfer = others.any { i ->
            val a = (p.party + i * p.monStride).toInt()
            g.call(p.getMonData, a, p.isEggField) == 0L &&
                (0 until 4).any { g.call(p.getMonData, a, field + it) == MOVE_SURF }
        }
        if (!otherSurfer) return CenterResult.LAST_SURFER
    }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(moveIndex) + byteArrayOf() +
        le16(forget) + byteArrayOf() + le16(c.forgetSong) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerRelearnScript(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    val special = c.relearnSpecial ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    centerMon(fns, slot, personality, g).second?.let { return it }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(special) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

/**
 * Locks the controls and fades the screen out ahead of the relearn screen; the caller then
 * hands the slot to [centerRelearnFinish].
 */
fun centerRelearnStart(
    fns: FieldItemFns, c: PokemonCenter.Found, tm: TmFns, slot: Int, personality: Long,
    busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    if (c.relearn == null || !tmCodeMatches(tm, g::read)) return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    centerMon(fns, slot, personality, g).second?.let { return it }
    g.call(tm.lockControls)
    g.call(tm.fadeScreen, 1, 0)
    CenterResult.OK
}.getOrElse { CenterResult.FAILED }

/**
 * Re-checks the mon, then leaves the overworld for the relearn screen. On failure the screen is
 * faded back in and the controls unlocked.
 */
fun centerRelearnFinish(
    fns: FieldItemFns, c: PokemonCenter.Found, tm: TmFns, slot: Int, personality: Long,
    g: GameCalls, leftField: Boolean = false,
): Boolean {
    if (leftField) {
        return false
    }
    val relearn = c.relearn ?: return false
    return runCatching {
        if (centerMon(fns, slot, personality, g).second != null || !g.write(c.var8004, le16(slot)) ||
            runScript(fns, byteArrayOf(), g) != CenterResult.OK
        ) {
            false
        } else {
            c.windowFrame?.let { g.call(it) }
            g.call(tm.cleanupOverworld)
            g.write(relearn.fieldCallback, le32(relearn.continueScript))
            g.call(tm.setMainCallback2, relearn.init.toInt())
            true
        }
    }.getOrDefault(false).also { ok ->
        if (!ok) runCatching {
            g.call(tm.fadeScreen, 0, 0)
            g.call(tm.unlockControls)
        }
    }
}

/** Level-up moves the mon has reached but doesn't know, or null without a level-up list. */
fun relearnableMoves(
    tables: PokedexTables, guide: GuideTables?, species: Int, level: Int, known: Collection<Int>,
): List<Int>? =
    DexDetails.levelUp(tables, guide, species)?.let { moves ->
        moves.filter { it.level <= level && it.move != 0 && it.move !in known }
            .map { it.move }
            .distinct()
    }
