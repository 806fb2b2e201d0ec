package com.garromex.app.companion.data

/** Field ids passed to GetMonData / SetMonData. */
private const val MON_DATA_PERSONALITY = 0
private const val MON_DATA_SANITY_IS_BAD_EGG = 4
private const val MON_DATA_FRIENDSHIP = 32

/** Size of one party slot in bytes. */
private const val MON_SIZE = 100

/** Daycare step counter offsets, relative to SaveBlock1. */
const val FIRERED_DAYCARE_STEP_COUNTER = 0x309A
const val EMERALD_DAYCARE_STEP_COUNTER = 0x314C
const val HEART_AND_SOUL_DAYCARE_STEP_COUNTER = 0x386C
const val RUBY_SAPPHIRE_DAYCARE_STEP_COUNTER = 0x30B6

/** Native configs that may use the step counter even though they run as a hack. */
private val QUICK_HATCH_HACKS by lazy {
    listOf(NATIVE_ROYAL_SAPPHIRE)
}

/**
 * Offset of the daycare step counter for the given game, or null when quick hatching
 * is not supported for it.
 */
fun quickHatchCounterOff(
    kind: GameKind?,
    gameCode: String,
    hack: Boolean,
    inPlace: Boolean = false,
    heartAndSoul: Boolean = false,
): Int? = when (kind) {
    GameKind.FIRERED ->
        // FireRed/LeafGreen, except Japanese releases and hacks
        FIRERED_DAYCARE_STEP_COUNTER.takeIf {
            !hack && (gameCode.startsWith("BPR") || gameCode.startsWith("BPG")) &&
                !gameCode.endsWith("J")
        }
    GameKind.EMERALD ->
        EMERALD_DAYCARE_STEP_COUNTER.takeIf { !hack && gameCode.startsWith("BPE") }
            // Ruby/Sapphire bases (non-Japanese), also for hacks listed in QUICK_HATCH_HACKS
            ?: RUBY_SAPPHIRE_DAYCARE_STEP_COUNTER
                .takeIf {
                    (!hack || inPlace) &&
                        (gameCode.startsWith("AXV") || gameCode.startsWith("AXP")) &&
                        !gameCode.endsWith("J")
                }
    GameKind.HEART_AND_SOUL ->
        HEART_AND_SOUL_DAYCARE_STEP_COUNTER.takeIf { heartAndSoul && gameCode == "BPEE" }
    else -> null
}

/** Same as [quickHatchCounterOff], with hack and native config state taken from the running game. */
fun runningQuickHatchCounterOff(kind: GameKind?, gameCode: String?): Int? {
    val code = gameCode ?: return null
    // emeraldLegacy also counts as a hack, which rules out the plain FireRed and Emerald counters.
    val hack = runningFireRedHack != null || runningEmeraldHack != null || emeraldLegacy
    val inPlace = QUICK_HATCH_HACKS.any { it === activeUnmarkedNativeConfig }
    val heartAndSoul = activeUnmarkedNativeConfig === NATIVE_HEART_AND_SOUL
    return quickHatchCounterOff(kind, code, hack, inPlace, heartAndSoul)
}

/**
 * Makes the party egg in [slot] hatch at the next step: clears its friendship field through
 * SetMonData and sets the daycare step counter to just before its next tick.
 */
internal fun hatchSoon(
    fns: FieldItemFns,
    saveBlock1Ptr: Long,
    staticSaveBlocks: Boolean,
    counterOff: Int,
    slot: Int,
    personality: Long,
    busy: Boolean,
    g: GameCalls,
): HatchResult = try {
    val party = fns.party ?: return HatchResult.FAILED
    if (!fieldItemCodeMatches(fns, g::read)) return HatchResult.FAILED
    // Returns NOT_NOW before any party read while busy or while field controls are locked.
    if (busy || g.call(fns.fieldControlsLocked) != 0L) return HatchResult.NOT_NOW
    val partyCount = g.read(party.partyCount, 1)[0].toInt() and 0xFF
    // The byte count is capped at 6, so a corrupt count cannot push the slot past the party array.
    if (slot !in 0 until partyCount.coerceAtMost(6)) return HatchResult.MOVED
    val mon = (party.party + slot * MON_SIZE).toInt()
    // Compared as unsigned 32 bits; higher bits of the call result are masked off.
    if (g.call(party.getMonData, mon, MON_DATA_PERSONALITY) and 0xFFFFFFFFL != personality)
        return HatchResult.MOVED   // slot no longer holds the expected mon
    if (g.call(party.getMonData, mon, party.isEggField()) == 0L) return HatchResult.NOT_EGG
    if (g.call(party.getMonData, mon, MON_DATA_SANITY_IS_BAD_EGG) != 0L) return HatchResult.NOT_EGG
    // refuse when an earlier party slot already holds an egg that is ready to hatch
    val friendShift = party.monFieldShift + MON_DATA_FRIENDSHIP
    // An egg counts as ready here when its friendship field is 0, the same state this call leaves
    // the target in.
    for (earlier in 0 until slot) {
        val emon = (party.party + earlier * MON_SIZE).toInt()
        if (g.call(party.getMonData, emon, party.isEggField()) != 0L &&
            g.call(party.getMonData, emon, MON_DATA_SANITY_IS_BAD_EGG) == 0L &&
            g.call(party.getMonData, emon, friendShift) == 0L
        ) return HatchResult.EGG_AHEAD
    }
    // resolve SaveBlock1 unless it sits at a fixed address; the counter must lie in EWRAM
    val ewramPtr = if (staticSaveBlocks) saveBlock1Ptr else u32le(g.read(saveBlock1Ptr, 4), 0)
    val counterAddr = ewramPtr + counterOff
    // Both ends are checked before any write, so a bad pointer fails without side effects.
    if (ewramPtr < 0x02000000L || counterAddr > 0x0203FFFFL) return HatchResult.FAILED
    // set the field to 0 through SetMonData, using the scratch area as source, then restore it
    val saved = g.read(party.scratch, 2)
    if (!g.write(party.scratch, byteArrayOf(0, 0))) return HatchResult.FAILED
    g.call(party.setMonData, mon, friendShift, party.scratch.toInt())
    g.write(party.scratch, saved)
    // Checked before the counter is touched, so a failed friendship write leaves the daycare
    // counter unchanged.
    if (g.call(party.getMonData, mon, friendShift) != 0L) return HatchResult.FAILED
    if (fns.daycareCounterU32) {
        // aligned u32 counter: write and verify 0xFF
        if (counterAddr % 4 != 0L || counterAddr + 3 > 0x0203FFFFL) return HatchResult.FAILED
        if (!g.write(counterAddr, byteArrayOf(0xFF.toByte(), 0, 0, 0))) return HatchResult.FAILED
        if (u32le(g.read(counterAddr, 4), 0) != 0xFFL) return HatchResult.FAILED
    } else {
        // single-byte counter: write and verify 0xFE
        if (!g.write(counterAddr, byteArrayOf(0xFE.toByte()))) return HatchResult.FAILED
        if ((g.read(counterAddr, 1)[0].toInt() and 0xFF) != 0xFE) return HatchResult.FAILED
    }
    HatchResult.HATCHING
} catch (_: Throwable) { HatchResult.FAILED }
