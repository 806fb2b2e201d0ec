package com.garromex.app.companion.data

const val FLY_FADE_FRAMES = 30
const val FLY_MOVE = 19
const val GET_MAPSEC_TYPE_U16 = 0x7AFF168AL

private const val GET_MON_PERSONALITY = 0

val FLY_EMERALD_LEGACY = FLY_EMERALD.copy(
    flagGet = 0x0809EBFC, badgeFlag = 2252, setUpFieldMoveFly = 0x081BA1C8,
    getMapsecType = 0x081275EC, fadeScreen = 0x080AD118, lockControls = 0x0809A1F0,
    unlockControls = 0x0809A1FC, partyMenuSlotId = 0x0203D1F9, destinations = 0x085D46F0,
    codeCrcs = listOf(
        3170466803L, 650150951L, 1264737220L, 4187328518L, 3120268711L,
        2956445871L, 3814009281L, 790436042L, 1078208201L,
    ),
    healWarp = FLY_EMERALD.healWarp!!.copy(0x08085D74, 0x08085CD0, 0x080B850C, 0x03005F70),
)

val FLY_RUBY = FlyFns(
    flagGet = 0x08069360, badgeFlag = 2060, setUpFieldMoveFly = 0x08054244,
    getMapsecType = 0x080FB778, fadeScreen = 0x0807D664, lockControls = 0x08065550,
    unlockControls = 0x0806555C, setFlyWarpDestination = 0, partyMenuSlotId = 0x03005CE0,
    destinations = 0x083E793C, firstMapsec = 0, count = 50,
    codeCrcs = listOf(
        2890733490L, 1865898922L, 26253083L, 4187328518L, 2684600858L,
        2550641768L, 1542731784L, 790436042L, 2996953335L,
    ),
    flyTypes = setOf(2, 4), extraMapsecs = listOf(58),
    healWarp = HealWarp(
        0x08053558, 0x080534B0, 0x080865DC, 0x02024EA4,
        mapOf(15 to 11, 58 to 21), 0, 12, 13, true,
    ),
    mapHeader = 0x0202E828,
)

val FLY_SAPPHIRE = FLY_RUBY.copy(
    flagGet = 0x08069364, setUpFieldMoveFly = 0x08054248,
    lockControls = 0x08065554, unlockControls = 0x08065560, destinations = 0x083E7998,
    codeCrcs = listOf(
        2890733490L, 1865898922L, 26253083L, 4187328518L, 2684600858L,
        2550641768L, 1542731784L, 790436042L, 3081481590L,
    ),
)

fun flyUnbound(rev0: FlyFns): FlyFns = rev0.copy(
    codeCrcs = listOf(129940538L, 2500799639L, 838372836L, 4187328518L, 17934446L, 3132511418L, 3873882305L),
    spots = FlySpots(0x09FE6694, 27, 10),
    regionMap = RegionMapPin(0x020399D4, 18331, 0x0203FFF0),
    withoutMove = FlyWithoutMove(listOf(5421, 5860), 438, 0x089F3B6C, 174596654),
)

/** Map sections the fly map offers: the spot table's sections, or every destination row that is
 *  not all zero plus the extra sections. */
private fun flySections(fly: FlyFns, g: GameCalls): List<Int> {
    val d = fly.spots
    if (d != null) {
        val bytes = g.read(d.addr, d.count * d.stride)
        // The first byte of each row is the section; several spots can share one, hence distinct.
        return (0 until d.count).map { bytes[it * d.stride].toInt() and 0xFF }.distinct()
    }
    val bytes = g.read(fly.destinations, fly.count * 3)
    return (0 until fly.count)
        .filter { val i = it * 3; (bytes[i].toInt() or bytes[i + 1].toInt() or bytes[i + 2].toInt()) != 0 }
        .map { fly.firstMapsec + it } + fly.extraMapsecs
}

fun flyTownSections(fly: FlyFns, g: GameCalls) = flySections(fly, g)

fun flyVisitedTowns(fly: FlyFns, g: GameCalls): List<Int> =
    flySections(fly, g).filter { g.call(fly.getMapsecType, it).toInt() in fly.flyTypes }

/** Every hooked function's first 32 bytes must hash to its expected CRC (GetMapsecType may also
 *  match an alternate one), and so must the without-move helpers when present. */
fun flyCodeMatches(fly: FlyFns, read: (Long, Int) -> ByteArray) =
    (fly.functions zip fly.codeCrcs).all { (fn, crc) ->
        val h = crc32(read(fn, 32))
        h == crc || (fn == fly.getMapsecType && h == fly.getMapsecTypeAltCrc)
    } &&
    fly.withoutMove?.let { w -> crc32(read(w.canLearn, 32)) == w.canLearnCrc && (w.checkBagHasItem == 0L || crc32(read(w.checkBagHasItem, 32)) == w.checkBagHasItemCrc) } != false

/** First non-egg party slot that knows the fly move, else the without-move fallback, else (with
 *  HM Free active) the first non-egg slot. Returns the slot and its personality; null = nobody can. */
private fun flyer(fns: FieldItemFns, fly: FlyFns, g: GameCalls): Pair<Int, Long>? {
    val party = fns.party ?: return null
    // Capped at 6 so that a bad count byte never walks past the party.
    val n = (g.read(party.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
    val members = ArrayList<Int>()
    for (i in 0 until n) {
        val mon = (party.party + party.monStride * i).toInt()
        // Only non-eggs become members, and only members can be chosen by any fallback.
        if (g.call(party.getMonData, mon, fly.eggField) == 0L) {
            members.add(i)
            if ((0 until 4).any { g.call(party.getMonData, mon, fly.moveField + it) == fly.flyMove.toLong() }) {
                return i to g.call(party.getMonData, mon, GET_MON_PERSONALITY)
            }
        }
    }
    val slot = fly.withoutMove?.let { withoutMoveFlyer(fns, it, members, g) }
        ?: members.firstOrNull()?.takeIf { HmFree.active }
        ?: return null
    return slot to g.call(party.getMonData, (party.party + slot * party.monStride).toInt(), GET_MON_PERSONALITY)
}

/** Fallback flyer when no one knows the move: any set flag grants the first member outright;
 *  otherwise the badge, the HM item in the bag and a member able to learn the move are needed. */
private fun withoutMoveFlyer(fns: FieldItemFns, w: FlyWithoutMove, slots: List<Int>, g: GameCalls): Int? {
    val party = fns.party ?: return null
    val fly = fns.fly!!
    // A set flag skips the badge, item and learnability checks; no members gives null.
    if (w.flags.any { g.call(fly.flagGet, it) != 0L }) return slots.firstOrNull()
    // Badge 0 means no badge is required.
    if (w.badge != 0 && g.call(fly.flagGet, w.badge) != 1L) return null
    val bag = if (w.checkBagHasItem != 0L) w.checkBagHasItem else fns.checkBagHasItem
    if (bag == 0L || g.call(bag, w.hmItem, 1) == 0L) return null
    return slots.firstOrNull { slot ->
        val mon = (party.party + slot * party.monStride).toInt()
        // By species, nonzero means learnable; otherwise canLearn returns 0 when the mon can learn
        // it.
        if (w.bySpecies) g.call(w.canLearn, g.call(party.getMonData, mon, w.speciesField).toInt(), fly.flyMove) != 0L
        else g.call(w.canLearn, mon, w.hmItem, 0) == 0L
    }
}

/** Shared gates: `null` = ok to continue, else the outcome to stop at. */
private fun flyGate(fns: FieldItemFns, fly: FlyFns, busy: Boolean, g: GameCalls): FlyResult? = when {
    // Code checks run first, so no hooked function is called on code that does not match.
    !fieldItemCodeMatches(fns, g::read) || !flyCodeMatches(fly, g::read) -> FlyResult.FAILED
    busy || g.call(fns.fieldControlsLocked) != 0L -> FlyResult.NOT_NOW
    g.call(fly.flagGet, fly.badgeFlag) != 1L -> FlyResult.NO_BADGE
    mayFlyHere(fly, g) != 1L -> FlyResult.CANT_FLY_HERE
    else -> null
}

/** With a map header the check is passed the current map type (header offset 0x17). */
private fun mayFlyHere(fly: FlyFns, g: GameCalls): Long =
    if (fly.mapHeader != 0L) g.call(fly.setUpFieldMoveFly, g.read(fly.mapHeader + 0x17, 1)[0].toInt() and 0xFF)
    else g.call(fly.setUpFieldMoveFly)

/** The gates and flyer choice of flyStart, read-only. */
fun flightCheck(fns: FieldItemFns, busy: Boolean, g: GameCalls): FlyResult {
    val fly = fns.fly ?: return FlyResult.FAILED
    return runCatching {
        // Inline lambda, so `return` leaves flightCheck directly; only thrown exceptions become
        // FAILED.
        flyGate(fns, fly, busy, g)?.let { return it }
        if (flyer(fns, fly, g) == null) FlyResult.NO_FLYER else FlyResult.OK
    }.getOrDefault(FlyResult.FAILED)
}

/** Everything the fly menu renders, from one gated pass. */
fun flyTargets(fns: FieldItemFns, busy: Boolean, g: GameCalls): FlyTargets {
    val fly = fns.fly ?: return FlyTargets(FlyResult.FAILED)
    return runCatching {
        flyGate(fns, fly, busy, g)?.let { return FlyTargets(it) }
        val (slot, pid) = flyer(fns, fly, g) ?: return FlyTargets(FlyResult.NO_FLYER)
        val towns = flySections(fly, g).filter { g.call(fly.getMapsecType, it).toInt() in fly.flyTypes }
        FlyTargets(FlyResult.OK, towns, slot, pid)
    }.getOrDefault(FlyTargets(FlyResult.FAILED))
}

/** Revalidates the destination and the flyer against the menu's choice, then locks the controls
 *  and starts the fade-out. */
fun flyStart(fns: FieldItemFns, mapsec: Int, target: FlyTargets, busy: Boolean, g: GameCalls): FlyResult {
    val fly = fns.fly ?: return FlyResult.FAILED
    return runCatching {
        flyGate(fns, fly, busy, g)?.let { return it }
        val listed = if (fly.spots != null) mapsec in flySections(fly, g) else {
            val i = mapsec - fly.firstMapsec
            i in 0 until fly.count || mapsec in fly.extraMapsecs
        }
        if (!listed || g.call(fly.getMapsecType, mapsec).toInt() !in fly.flyTypes) return FlyResult.FAILED
        val (slot, pid) = flyer(fns, fly, g) ?: return FlyResult.NO_FLYER
        // The party changed since the menu was built, so the flyer the menu showed no longer
        // holds.
        if (slot != target.flyerSlot || pid != target.flyerPersonality) return FlyResult.NO_FLYER
        g.call(fly.lockControls)
        // 1 fades out; flyFinish fades back in with 0 if the warp fails.
        g.call(fly.fadeScreen, 1, 0)
        FlyResult.OK
    }.getOrDefault(FlyResult.FAILED)
}

/** Records the flyer's slot and warps; on failure fades back in and unlocks the controls. */
fun flyFinish(fns: FieldItemFns, mapsec: Int, target: FlyTargets, g: GameCalls, leftField: Boolean = false): Boolean {
    val fly = fns.fly ?: return false
    // Nothing is written, and the fade and lock from flyStart are left as they are.
    if (leftField) return false
    val ok = runCatching {
        g.write(fly.partyMenuSlotId, byteArrayOf(target.flyerSlot.toByte())) && warp(fly, mapsec, g)
    }.getOrDefault(false)
    // Undoes flyStart's fade-out and lock; errors during this cleanup are swallowed.
    if (!ok) runCatching { g.call(fly.fadeScreen, 0, 0); g.call(fly.unlockControls) }
    return ok
}

private fun warp(fly: FlyFns, mapsec: Int, g: GameCalls): Boolean {
    fun u32(a: Long) = g.read(a, 4).foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xFF) shl (8 * i)) }

    // Without heal-warp data, the destination is set by setFlyWarpDestination under the region-map
    // pin, and a negative result counts as failure.
    val heal = fly.healWarp ?: return pinned(fly.regionMap, g) { g.call(fly.setFlyWarpDestination, mapsec) >= 0L }
    val i = mapsec - fly.firstMapsec
    // Rows are 3 bytes. A section outside the table reads as all zero, so it can only warp through
    // `special` or the gender section.
    val bytes = if (i in 0 until fly.count) g.read(fly.destinations + i * 3, 3).map { it.toInt() and 0xFF } else listOf(0, 0, 0)
    val loc = heal.special[mapsec]
        ?: if (mapsec == heal.genderMapsec) {
            // A static save block is the address itself; otherwise the address holds a pointer to
            // it.
            val sb2 = if (heal.saveBlock2Static) heal.saveBlock2Ptr else u32(heal.saveBlock2Ptr)
            // A zero byte at offset 8 selects the male heal location.
            if (g.read(sb2 + 0x8, 1)[0].toInt() == 0) heal.maleHeal else heal.femaleHeal
        } else bytes[2]
    // A nonzero location warps by heal location. Otherwise bytes 0 and 1 warp directly, and an
    // all-zero pair fails. returnToField runs only after a successful warp.
    val ok = (if (loc != 0) g.call(heal.toHealLocation, loc) >= 0L
        else (bytes[0] or bytes[1]) != 0 && g.call(heal.toMapWarp, bytes[0], bytes[1], -1) >= 0L) &&
        g.call(heal.returnToField) >= 0L
    return ok
}

/** Temporarily points the region map at a scratch byte while `block` runs; the original pointer
 *  is restored afterwards. */
private fun <T> pinned(pin: RegionMapPin?, g: GameCalls, block: () -> T): T {
    // Little-endian 32-bit word, lowest byte first.
    fun word(v: Long) = ByteArray(4) { (v shr (8 * it)).toByte() }

    if (pin == null) return block()
    val original = g.read(pin.pointer, 4)
    g.write(pin.scratch, byteArrayOf(0))
    // Writes scratch minus regionOffset, so pointer + regionOffset lands on the zeroed scratch
    // byte. For example, 0x0203FFF0 - 18331 = 0x0203B855, and 0x0203B855 + 0x479B = 0x0203FFF0.
    g.write(pin.pointer, word(pin.scratch - pin.regionOffset))
    // The original pointer bytes go back in `finally`, so they are restored even when `block`
    // throws.
    return try { block() } finally { g.write(pin.pointer, original) }
}
