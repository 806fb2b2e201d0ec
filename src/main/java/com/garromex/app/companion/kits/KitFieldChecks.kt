/*
 * Validates a loaded FieldItemFns and its optional party, PC, fly and flight sections, throwing
 * KitError at the first bad value. Function lists go through crcs, which pairs them with their
 * CRC32s, and through rom, which requires each address to be in cartridge ROM. Data pointers go
 * through inRange against EWRAM or IWRAM, and some of them allow the other region as a fallback.
 * Each message starts with the dotted path built from where.
 */
package com.garromex.app.companion.kits

import com.garromex.app.companion.data.FieldItemFns
import com.garromex.app.companion.data.FlyFns
import com.garromex.app.companion.data.PartyItemFns
import com.garromex.app.companion.data.PcFns

/** Checks that a loaded [FieldItemFns] points into the cart's ROM and the GBA's work RAM. */
object KitFieldChecks {

    /**
     * Inclusive bounds of the GBA's cartridge ROM, 32 MiB; EWRAM below spans 256 KiB and IWRAM 32
     * KiB.
     */
    private val ROM = 0x08000000L..0x09FFFFFF
    private val EWRAM = 0x02000000L..0x0203FFFF
    private val IWRAM = 0x03000000L..0x03007FFF

    /** Throws [KitError] when [fns] has an address or number out of range. [where] names it in the message. */
    fun check(fns: FieldItemFns, where: String) {
        crcs(fns.functions, fns.codeCrcs, where)
        rom(fns.functions, "$where's functions")
        // Zero means there is no items table, so the range check is skipped.
        if (fns.items != 0L) inRange(fns.items, ROM, "$where.items")
        fns.party?.let { party(it, "$where.party") }
        fns.pc?.let { pc(it, "$where.pc") }
        fns.fly?.let { fly(it, "$where.fly") }
        fns.flight?.let {
            crcs(it.functions, it.codeCrcs, "$where.flight")
            rom(it.functions, "$where.flight's functions")
        }
    }

    private fun party(p: PartyItemFns, where: String) {
        crcs(p.functions, p.codeCrcs, where)
        rom(p.functions, "$where's functions")
        // The party and its count may live in either work RAM, while scratch must be in EWRAM.
        inRange(p.party, EWRAM, "$where.party", IWRAM)
        inRange(p.partyCount, EWRAM, "$where.partyCount", IWRAM)
        inRange(p.scratch, EWRAM, "$where.scratch")
        if (p.itemCount !in 0..2048) throw KitError("`$where.itemCount` is 0 to 2048")
        if (p.monStride !in 80..128) throw KitError("`$where.monStride` is 80 to 128")
        rom(p.patchSites.toList(), "$where.patchSites")
    }

    private fun pc(p: PcFns, where: String) {
        if (p.nativeMenu != null)
            throw KitError("`$where` can't name a game's own PC menu (only the PC's special)")
        // The pc section is not passed to crcs, so its CRC count is fixed here at exactly two.
        if (p.codeCrcs.size != 2) throw KitError("`$where.codeCrcs` has two CRCs: setupScript's and pcFn's")
        // the pcFn address is +1, to run in Thumb; the check reads at the real place
        rom(listOf(p.setupScript, p.pcFn and 1L.inv(), p.specials), where)
        if (p.special !in 0..1023) throw KitError("`$where.special` is 0 to 1023")
        inRange(p.script, EWRAM, "$where.script")
        // Zero skips the check; any other value must be in IWRAM or EWRAM.
        if (p.fieldLockFlag != 0L) inRange(p.fieldLockFlag, IWRAM, "$where.fieldLockFlag", EWRAM)
    }

    private fun fly(f: FlyFns, where: String) {
        crcs(f.functions, f.codeCrcs, where)
        rom(f.functions, "$where's functions")
        inRange(f.destinations, ROM, "$where.destinations")
        inRange(f.partyMenuSlotId, EWRAM, "$where.partyMenuSlotId", IWRAM)
        if (f.count !in 1..1024) throw KitError("`$where.count` is 1 to 1024")
        f.healWarp?.let { inRange(it.saveBlock2Ptr, IWRAM, "$where.healWarp.saveBlock2Ptr", EWRAM) }
        f.withoutMove?.let {
            // A zero checkBagHasItem is dropped from the list, so only canLearn then has to be in
            // ROM.
            rom(listOfNotNull(it.canLearn, it.checkBagHasItem.takeIf { a -> a != 0L }), "$where.withoutMove")
        }
    }

    /** One CRC32 per function, in the same order. */
    private fun crcs(functions: List<Long>, crcs: List<Long>, where: String) {
        if (functions.size != crcs.size) throw KitError(
            "`$where.codeCrcs` has ${crcs.size} CRCs for ${functions.size} functions: " +
                "one each, in order (kit_check.py --place prints them)"
        )
        // Each CRC must fit in 32 unsigned bits, from 0 to 0xFFFFFFFF.
        if (crcs.any { it !in 0..0xFFFFFFFFL })
            throw KitError("`$where.codeCrcs` holds a number that isn't a CRC32")
    }

    /** The first of [addresses] not in the cart's ROM fails the check; its number is printed. */
    private fun rom(addresses: List<Long>, where: String) {
        addresses.firstOrNull { it !in ROM }
            ?.let { throw KitError("$where: ${it.toString(16)} isn't in the cart's ROM") }
    }

    private fun inRange(a: Long, range: LongRange, where: String, or: LongRange? = null) {
        if (a !in range && (or == null || a !in or)) throw KitError(
            "`$where` (${a.toString(16)}) isn't in the " +
                (if (range == ROM) "cart's ROM" else "GBA's work RAM")
        )
    }
}
