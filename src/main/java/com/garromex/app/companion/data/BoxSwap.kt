package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon

/**
 * PC box <-> party moves and box sorting, done through game functions called via [GameCalls]
 * (the box-mon-to-mon conversion and the PP restore) rather than by editing mon bytes alone.
 *
 * Every op re-checks the field-item code gate and the helper-function CRCs, refuses while the
 * player is busy or field controls are locked, re-verifies the mons involved by personality right
 * before writing, and writes back the bytes it read if any later step fails.
 */

private const val SLOTS = 30                   // slots per box
private const val BOX_MON = 80                 // sizeof(BoxPokemon)
private const val PARTY_MAX = 6
private const val MON_SIZE = 100               // sizeof(struct Pokemon)
// Field ids passed to BoxMove.mon / BoxMove.boxed.
private const val FIELD_PERSONALITY = 0x00
private const val FIELD_SPECIES = 0x0B
private const val FIELD_HELD_ITEM = 0x0C
private const val FIELD_IS_EGG = 0x2D
private const val HP_OFF = 0x56                 // current hp within the 100-byte Pokémon

// Number of PC boxes.
private const val BOXES = 14

// Ruby: PC storage is a static array, so storagePtr is the base itself.
internal val BOX_SWAP_RUBY = BoxSwapFns(
    134460596L,
    134482760L,
    134466556L,
    33751200L,
    listOf(13560256L, 3540416809L, 4227624696L),
    true,
)

// Same entry as Ruby; only the first code CRC differs.
internal val BOX_SWAP_SAPPHIRE = BOX_SWAP_RUBY.copy(codeCrcs = listOf(2548603118L, 3540416809L, 4227624696L))

// FireRed revision 1: vanilla pointer slot for the storage.
internal val BOX_SWAP_FIRERED_REV1 = BoxSwapFns(
    134473608L,
    134497016L,
    134479192L,
    50352144L,
    listOf(3297838588L, 100268994L, 4091802845L),
)

internal val BOX_SWAP_EMERALD = BoxSwapFns(
    134647812L,
    134670640L,
    134653556L,
    50355604L,
    listOf(3591637731L, 80632504L, 4091802845L),
)

// LeafGreen rev1 shares FireRed rev1's addresses; rev0's functions sit 20 bytes lower.
internal val BOX_SWAP_LEAFGREEN_REV1 = BoxSwapFns(
    134473608L,
    134497016L,
    134479192L,
    50352144L,
    listOf(1065719320L, 100268994L, 4091802845L),
)
internal val BOX_SWAP_LEAFGREEN_REV0 = BoxSwapFns(
    134473588L,
    134496996L,
    134479172L,
    50352144L,
    listOf(2486558188L, 100268994L, 4091802845L),
)


private val boxSwapPortKeys by lazy { FIELD_ITEMS_PORTS.map { (k, v) -> v to k } }

/** The box-swap entry matching these field-item hooks and native config, or null if none applies. */
fun boxSwapFor(fields: FieldItemFns?, cfg: NativeConfig?): BoxSwapFns? {
    if (fields?.party == null || cfg == null) return null
    // Any other storage layout gives null before the entry lookup.
    if (cfg.pcStorage != VANILLA_PC_STORAGE && cfg.pcStorage != STATIC_PC_STORAGE) return null  // only vanilla or static array storage is supported
    val e = when {
        fields === FIELD_ITEMS_RUBY -> BOX_SWAP_RUBY
        fields === FIELD_ITEMS_SAPPHIRE -> BOX_SWAP_SAPPHIRE
        // Royal Sapphire shares Sapphire's party hooks, so it uses the Sapphire entry.
        cfg === NATIVE_ROYAL_SAPPHIRE && fields.party === FIELD_ITEMS_SAPPHIRE.party -> BOX_SWAP_SAPPHIRE
        fields === FIELD_ITEMS_FIRERED_REV1 -> BOX_SWAP_FIRERED_REV1
        fields === FIELD_ITEMS_LEAFGREEN_REV1 -> BOX_SWAP_LEAFGREEN_REV1
        fields === FIELD_ITEMS_LEAFGREEN_REV0 -> BOX_SWAP_LEAFGREEN_REV0
        fields === FIELD_ITEMS_EMERALD -> BOX_SWAP_EMERALD
        else -> portKeyOf(fields)?.let { BOX_SWAP_PORTS[it] }
    } ?: return null
    // The storage pointer and the static/pointer-slot kind must both agree with the native config.
    if (cfg.pokemonStoragePtr != e.storagePtr) return null
    // A static entry only matches a static config, and a pointer-slot entry only matches a vanilla
    // config.
    if (e.staticStorage != (cfg.pcStorage == STATIC_PC_STORAGE)) return null
    return e
}

/**
 * If the same hooks object appears under several port keys, the last one wins.
 */
private fun portKeyOf(fields: FieldItemFns): String? = boxSwapPortKeys.lastOrNull { it.first === fields }?.second


/**
 * Common preflight + op shell: field-item code gate, helper-function CRC gate, then the busy /
 * field-controls-locked check. Runs [op] on a fresh [BoxMove]; anything it throws reads as FAILED.
 */
private fun boxMove(
    fields: FieldItemFns, fns: BoxSwapFns, busy: Boolean, gc: GameCalls,
    op: BoxMove.() -> BoxSwapResult,
): BoxSwapResult {
    val party = fields.party ?: return BoxSwapResult.FAILED
    // Helper-function CRCs of the first 32 bytes, re-checked on every op.
    val helperGate = fns.codeCrcs.zip(listOf(fns.boxMonToMon, fns.boxMonRestorePP, fns.getBoxMonData))
    if (!fieldItemCodeMatches(fields) { a, n -> gc.read(a, n) }) return BoxSwapResult.FAILED
    // Each helper's first 32 bytes must match its CRC, paired in the order boxMonToMon,
    // boxMonRestorePP, getBoxMonData.
    for ((crc, a) in helperGate) if (crc32(gc.read(a, 32)) != crc) return BoxSwapResult.FAILED
    // The busy and lock check returns NOT_NOW, not FAILED, and runs only after both code gates
    // pass.
    if (busy || gc.call(fields.fieldControlsLocked) != 0L) return BoxSwapResult.NOT_NOW
    // A throw inside op gives FAILED. Steps already written are not undone in that case.
    return runCatching { BoxMove(fields, party, fns, gc).op() }.getOrElse { BoxSwapResult.FAILED }
}

// ---- swaps ----------------------------------------------------------------

/** Swaps the party mon in [partySlot] with the mon in box [box], slot [slot]. */
fun swapWithBox(
    fields: FieldItemFns, fns: BoxSwapFns, box: Int, slot: Int, boxPersonality: Long,
    partySlot: Int, partyPersonality: Long, busy: Boolean, g: GameCalls,
): BoxSwapResult {
    // Masked to 32 bits so a sign-extended personality compares equal to the unsigned value read
    // back.
    val boxPid = boxPersonality and 0xFFFFFFFFL
    val partyPid = partyPersonality and 0xFFFFFFFFL
    if (box !in 0 until BOXES || slot !in 0 until SLOTS) return BoxSwapResult.FAILED
    return boxMove(fields, fns, busy, g) {
        val boxAddr = boxMon(box, slot) ?: return@boxMove BoxSwapResult.FAILED
        val n = count
        // A party slot or box mon that no longer matches the caller's personality gives CHANGED,
        // and nothing is written.
        if (partySlot !in 0 until n || mon(partySlot, FIELD_PERSONALITY) != partyPid ||
            boxed(boxAddr, FIELD_SPECIES) == 0L || boxed(boxAddr, FIELD_PERSONALITY) != boxPid
        ) return@boxMove BoxSwapResult.CHANGED
        if (holdsMail(partySlot)) return@boxMove BoxSwapResult.HOLDS_MAIL
        // Only an incoming egg is checked against fighterLeft for the outgoing slot.
        if (boxed(boxAddr, FIELD_IS_EGG) != 0L && !fighterLeft(partySlot)) return@boxMove BoxSwapResult.LAST_MON
        val partyBytes = g.read(partyMon(partySlot), MON_SIZE)
        val boxBytes = g.read(boxAddr, BOX_MON)
        if (partyBytes.size != MON_SIZE || boxBytes.size != BOX_MON) return@boxMove BoxSwapResult.FAILED

        // Writes back the bytes read before the swap.
        fun putBack(): BoxSwapResult {
            g.write(partyMon(partySlot), partyBytes)
            g.write(boxAddr, boxBytes)
            return BoxSwapResult.FAILED
        }

        // Call arguments are passed as Int, so addresses are truncated to 32 bits.
        val boxArg = boxAddr.toInt()
        if (g.call(fns.boxMonToMon, boxArg, partyMon(partySlot).toInt()) < 0L) return@boxMove putBack()
        // The box-to-party conversion has already overwritten the party slot, so the box slot gets
        // the first 80 bytes of the party mon saved in partyBytes. Writing the box slot first
        // would destroy the mon that is being converted.
        if (!g.write(boxAddr, partyBytes.copyOfRange(0, BOX_MON))) return@boxMove putBack()
        if (g.call(fns.boxMonRestorePP, boxArg) < 0L) return@boxMove putBack()
        if (mon(partySlot, FIELD_PERSONALITY) == boxPid && boxed(boxAddr, FIELD_PERSONALITY) == partyPid) {
            BoxSwapResult.SWAPPED
        } else {
            putBack()
        }
    }
}

/** Moves the party mon in [partySlot] into the first empty slot of box [box], compacting the party. */
fun depositToBox(
    fields: FieldItemFns, fns: BoxSwapFns, partySlot: Int, partyPersonality: Long, box: Int,
    busy: Boolean, g: GameCalls,
): BoxSwapResult {
    val partyPid = partyPersonality and 0xFFFFFFFFL
    if (box !in 0 until BOXES) return BoxSwapResult.FAILED
    return boxMove(fields, fns, busy, g) {
        val n = count
        if (partySlot !in 0 until n || mon(partySlot, FIELD_PERSONALITY) != partyPid) return@boxMove BoxSwapResult.CHANGED
        // A party of one can never deposit.
        if (n <= 1 || !fighterLeft(partySlot)) return@boxMove BoxSwapResult.LAST_MON
        if (holdsMail(partySlot)) return@boxMove BoxSwapResult.HOLDS_MAIL
        // The slot-0 lookup must succeed before the scan below dereferences boxMon with !!.
        boxMon(box, 0) ?: return@boxMove BoxSwapResult.FAILED
        val free = (0 until SLOTS).firstOrNull { boxed(boxMon(box, it)!!, FIELD_SPECIES) == 0L }
            ?: return@boxMove BoxSwapResult.BOX_FULL
        val boxAddr = boxMon(box, free)!!
        val partyBase = p.party
        val partyLen = n * MON_SIZE
        val partyBytes = g.read(partyBase, partyLen)
        val boxBytes = g.read(boxAddr, BOX_MON)
        if (partyBytes.size != partyLen || boxBytes.size != BOX_MON) return@boxMove BoxSwapResult.FAILED
        val from = partySlot * MON_SIZE
        val to = (partySlot + 1) * MON_SIZE
        val moved = partyBytes.copyOfRange(from, to)
        // The party without the deposited mon, followed by one zeroed slot.
        val compacted = partyBytes.copyOfRange(0, from) + partyBytes.copyOfRange(to, partyLen) + ByteArray(MON_SIZE)

        // Writes back the party, the box slot and the party count read before the deposit.
        fun putBack(): BoxSwapResult {
            g.write(p.party, partyBytes)
            g.write(boxAddr, boxBytes)
            g.write(p.partyCount, byteArrayOf(n.toByte()))
            return BoxSwapResult.FAILED
        }

        // The box copy is written and checked by personality before the party is touched, so any
        // failure up to here leaves the deposited mon still in the party.
        if (!g.write(boxAddr, moved.copyOfRange(0, BOX_MON))) return@boxMove putBack()
        if (g.call(fns.boxMonRestorePP, boxAddr.toInt()) < 0L) return@boxMove putBack()
        if (boxed(boxAddr, FIELD_PERSONALITY) != partyPid) return@boxMove putBack()
        val newCount = n - 1
        if (!g.write(p.party, compacted) || !g.write(p.partyCount, byteArrayOf(newCount.toByte()))) return@boxMove putBack()
        // The zeroed last slot is what makes the species at index newCount read as 0.
        if (count == newCount && mon(newCount, FIELD_SPECIES) == 0L) BoxSwapResult.SWAPPED else putBack()
    }
}

/** Moves the mon in box [box], slot [slot] to the end of the party, emptying its box slot. */
fun withdrawFromBox(
    fields: FieldItemFns, fns: BoxSwapFns, box: Int, slot: Int, boxPersonality: Long,
    busy: Boolean, g: GameCalls,
): BoxSwapResult {
    val boxPid = boxPersonality and 0xFFFFFFFFL
    if (box !in 0 until BOXES || slot !in 0 until SLOTS) return BoxSwapResult.FAILED
    return boxMove(fields, fns, busy, g) {
        val boxAddr = boxMon(box, slot) ?: return@boxMove BoxSwapResult.FAILED
        val n = count
        if (boxed(boxAddr, FIELD_SPECIES) == 0L || boxed(boxAddr, FIELD_PERSONALITY) != boxPid) return@boxMove BoxSwapResult.CHANGED
        if (n >= PARTY_MAX) return@boxMove BoxSwapResult.PARTY_FULL
        // Slot n is the first unused party slot. Its old bytes are kept so putBack can restore it.
        val partyBytes = g.read(partyMon(n), MON_SIZE)
        val boxBytes = g.read(boxAddr, BOX_MON)
        if (partyBytes.size != MON_SIZE || boxBytes.size != BOX_MON) return@boxMove BoxSwapResult.FAILED

        // Writes back the party slot, the box slot and the party count read before the withdrawal.
        fun putBack(): BoxSwapResult {
            g.write(partyMon(n), partyBytes)
            g.write(boxAddr, boxBytes)
            g.write(p.partyCount, byteArrayOf(n.toByte()))
            return BoxSwapResult.FAILED
        }

        if (g.call(fns.boxMonToMon, boxAddr.toInt(), partyMon(n).toInt()) < 0L) return@boxMove putBack()
        if (mon(n, FIELD_PERSONALITY) != boxPid) return@boxMove putBack()
        val newCount = n + 1
        // The box slot is cleared and the count raised only after the converted copy in party slot
        // n matches by personality.
        if (!g.write(boxAddr, ByteArray(BOX_MON)) || !g.write(p.partyCount, byteArrayOf(newCount.toByte()))) return@boxMove putBack()
        if (count == newCount && boxed(boxAddr, FIELD_SPECIES) == 0L) BoxSwapResult.SWAPPED else putBack()
    }
}

/**
 * Sort all PC mons by (dex number, level) across every box, packed from the first slot. Empty
 * slots are skipped; mons that fail to decode sort last. The write is verified by re-reading, and
 * the original box image is written back if the write or the verification fails.
 */
fun sortBoxes(
    fields: FieldItemFns, fns: BoxSwapFns, busy: Boolean, g: GameCalls,
    dexOf: (Int) -> Int = { 0 },
): BoxSortResult {
    data class Stored(val bytes: ByteArray, val species: Int, val level: Int)

    // Same code gate boxMove runs for the other public ops.
    val helperGate = fns.codeCrcs.zip(listOf(fns.boxMonToMon, fns.boxMonRestorePP, fns.getBoxMonData))
    if (!fieldItemCodeMatches(fields) { a, n -> g.read(a, n) }) return BoxSortResult.FAILED
    for ((crc, a) in helperGate) if (crc32(g.read(a, 32)) != crc) return BoxSortResult.FAILED
    if (busy || g.call(fields.fieldControlsLocked) != 0L) return BoxSortResult.NOT_NOW
    return try {
        // Static storage uses storagePtr as the base. Otherwise storagePtr holds a little-endian
        // pointer to it.
        val storage = if (fns.staticStorage) fns.storagePtr else u32le(g.read(fns.storagePtr, 4), 0)
        // The resolved address must lie in the 0x40000-byte window starting at 0x2000000. Anything
        // else fails before a read.
        if (storage !in 0x2000000L until 0x2040000L) return BoxSortResult.FAILED
        // The box slots start 4 bytes past the storage address.
        val base = storage + 4
        // 14 boxes * 30 slots * 80 bytes = 33600 bytes, read in one block.
        val bytes = g.read(base, BOXES * SLOTS * BOX_MON)
        if (bytes.size != BOXES * SLOTS * BOX_MON) return BoxSortResult.FAILED
        val mons = mutableListOf<Stored>()
        for (slot in 0 until BOXES * SLOTS) {
            val off = slot * BOX_MON
            // An all-zero 80-byte slot counts as empty and is not collected.
            if ((0 until BOX_MON).none { bytes[off + it] != 0.toByte() }) continue
            val d = decodeBoxMon(bytes, off)
            // The sort key is the dex number when dexOf gives one above 0, otherwise the raw
            // species. With the default dexOf this means raw species order. Mons that fail to
            // decode get Int.MAX_VALUE for both keys.
            mons += Stored(bytes.copyOfRange(off, off + BOX_MON), d?.species?.let { dexOf(it).takeIf { d2 -> d2 > 0 } ?: it } ?: Int.MAX_VALUE, d?.level ?: Int.MAX_VALUE)
        }
        if (mons.isEmpty()) return BoxSortResult.EMPTY
        // sortedWith is stable, so mons with equal keys keep their storage order.
        val sorted = mons.sortedWith(compareBy({ it.species }, { it.level }))
        val target = ByteArray(BOXES * SLOTS * BOX_MON)
        // Mons are packed from slot 0 and the rest of target stays zero, so every empty slot ends
        // up after the last mon.
        for ((i, m) in sorted.withIndex()) m.bytes.copyInto(target, i * BOX_MON)
        // When the packed image already matches storage, nothing is written.
        if (target.contentEquals(bytes)) return BoxSortResult.SORTED
        if (!g.write(base, target)) { g.write(base, bytes); return BoxSortResult.FAILED }
        val verify = try { g.read(base, target.size) } catch (_: Throwable) { null }
        if (verify == null || !verify.contentEquals(target)) {
            g.write(base, bytes); return BoxSortResult.FAILED
        }
        BoxSortResult.SORTED
    } catch (_: Throwable) { BoxSortResult.FAILED }
}

/** The 80-byte box record at [off]: null when the slot holds no mon or its checksum fails. */
private fun decodeBoxMon(raw: ByteArray, off: Int): Gen3BoxMon? =
    Gen3BoxMon.read(raw, off).takeIf { it.species != 0 && it.checksumOk }
