package com.garromex.app.companion.data

/*
 * Trade evolutions triggered from the companion: the party mon is evolved in place by
 * calling the game's own evolution routines instead of going through a link trade.
 */

private const val EVO_MODE_TRADE = 1
private const val EVO_STATE_CHECK = 0
private const val EVO_STATE_DO = 1
private const val MON_DATA_PERSONALITY = 0
private const val MON_SIZE = 100

/** Heart & Soul (BPEE, hack); its GetEvolutionTargetSpecies takes the extra argument. */
val TRADE_EVO_HEART_AND_SOUL = TradeEvoFns(
    0x81C5C08L, 0x8133C7CL,
    0x3003030L,
    0x813CEF0L, 0x8207FD8L,
    listOf(0xCBC51D5FL, 0x412EF13AL, 0x61E354B6L, 0x3A5DE8F0L),
    expansionGetEvo = true,
)

fun tradeEvoFor(kind: GameKind, gameCode: String, revision: Int, hack: Boolean): TradeEvoFns? = when {
    // Matched before the non-hack rows, whatever the hack flag says.
    kind == GameKind.HEART_AND_SOUL && gameCode == "BPEE" -> TRADE_EVO_HEART_AND_SOUL

    !hack && kind == GameKind.FIRERED   && gameCode == "BPRE" && revision == 1 -> TRADE_EVO_FIRERED_REV1

    !hack && kind == GameKind.FIRERED   && gameCode == "BPGE" && revision == 0 -> TRADE_EVO_LEAFGREEN_REV0

    !hack && kind == GameKind.FIRERED   && gameCode == "BPGE" && revision == 1 -> TRADE_EVO_LEAFGREEN_REV1

    !hack && kind == GameKind.EMERALD   && gameCode == "BPEE" -> TRADE_EVO_EMERALD

    !hack && (kind == GameKind.FIRERED && (gameCode.startsWith("BPR") || gameCode.startsWith("BPG"))
            || kind == GameKind.EMERALD && gameCode.startsWith("BPE")) -> TRADE_EVO_PORTS[gameCode + revision]
    else -> null
}

/** True iff the first 32 bytes of every function match their expected CRC32 in this ROM. */
fun tradeEvoCodeMatches(evo: TradeEvoFns, read: (Long, Int) -> ByteArray): Boolean =
    evo.functions.zip(evo.codeCrcs).all { (addr, crc) -> crc32(read(addr, 32)) == crc }

// --------------------------------------------------------------------------------------------

/** Trade-mode evolution target species for the mon at address [mon], or 0 if there is none
 *  or the call failed. [doEvo] is only passed on to the hack's extended variant. */
private fun getEvolutionTarget(evo: TradeEvoFns, mon: Int, doEvo: Boolean, g: GameCalls): Int {
    val flag: Long
    if (evo.expansionGetEvo) {
        flag = g.call6(evo.getEvolutionTarget, mon, 1, 0, 0, 0, if (doEvo) 1 else 0)
    } else {
        flag = g.call(evo.getEvolutionTarget, mon, 1, 0)
    }
    // A negative result means the call failed; otherwise the species is the low 16 bits.
    if (flag < 0) return 0
    return (flag and 0xFFFF).toInt()
}

/**
 * Live read of each occupied, non-egg party slot's evolution target, keyed by personality.
 *
 * The slot's data is saved before the check and written back afterwards.
 */
fun tradeEvolveTargets(
    fns: FieldItemFns,
    evo: TradeEvoFns,
    g: GameCalls,
): Map<Long, Int> {
    val p = fns.party ?: return emptyMap()
    // Both routine sets must match their CRCs before any of them is called.
    if (!tradeEvoCodeMatches(evo, g::read) || !fieldItemCodeMatches(fns, g::read)) return emptyMap()

    val count = g.read(p.partyCount, 1)[0].toInt() and 0xFF
    val targets = LinkedHashMap<Long, Int>()
    // Caps a bad count byte at the six party slots.
    for (i in 0 until count.coerceAtMost(6)) {
        val addr = p.party + i * MON_SIZE
        val mon = addr.toInt()
        if (g.call(p.getMonData, mon, p.isEggField()) != 0L) continue   // eggs don't evolve

        val orig = g.read(addr, MON_SIZE)

        val target = runCatching { getEvolutionTarget(evo, mon, false, g) }.getOrDefault(0)

        // Written back unconditionally, even when the call threw, because running the evolution
        // check may change the mon's data in memory.
        g.write(addr, orig)
        if (target != 0) {
            // Masked to unsigned 32 bits so the keys compare equal to the personality checked in
            // tradeEvolve.
            val pid = g.call(p.getMonData, mon, MON_DATA_PERSONALITY) and 0xFFFFFFFFL
            targets[pid] = target
        }
    }
    return targets
}

/**
 * Start the in-game evolution scene for the party mon whose personality is [personality],
 * expected in party slot [slot]. [busy] makes the call return NOT_NOW.
 */
fun tradeEvolve(
    fns: FieldItemFns,
    evo: TradeEvoFns,
    slot: Int,
    personality: Long,
    busy: Boolean,
    g: GameCalls,
): TradeEvoResult {
    try {
        val p = fns.party ?: return TradeEvoResult.FAILED
        if (!tradeEvoCodeMatches(evo, g::read) || !fieldItemCodeMatches(fns, g::read))
            return TradeEvoResult.FAILED
        // Not while the field controls are locked.
        if (busy || g.call(fns.fieldControlsLocked) != 0L) return TradeEvoResult.NOT_NOW

        // Re-check that the slot still holds the same mon.
        val count = g.read(p.partyCount, 1)[0].toInt() and 0xFF
        // Checked against the live count, since the party may have changed since the targets were
        // read.
        if (slot !in 0 until count.coerceAtMost(6)) return TradeEvoResult.MOVED
        val mon = (p.party + slot * MON_SIZE).toInt()
        if ((g.call(p.getMonData, mon, MON_DATA_PERSONALITY) and 0xFFFFFFFFL) != personality)
            return TradeEvoResult.MOVED

        if (g.call(p.getMonData, mon, p.isEggField()) != 0L) return TradeEvoResult.NO_EVOLUTION
        val target = getEvolutionTarget(evo, mon, true, g)
        if (target == 0) return TradeEvoResult.NO_EVOLUTION

        // Thumb callback address, little-endian.
        val payload = evo.returnToField or 0x1L
        val ok = g.write(
            evo.afterEvolution,
            ByteArray(4) { i -> (payload ushr (8 * i)).toByte() },
        )
        // A failed write returns before the controls are locked, so the field is never left locked
        // without a callback.
        if (!ok) return TradeEvoResult.FAILED

        g.call(evo.lockControls)
        g.call(evo.beginEvolutionScene, mon, target, 0, slot)
        return TradeEvoResult.EVOLVING
    } catch (e: Throwable) {
        return TradeEvoResult.FAILED
    }
}
