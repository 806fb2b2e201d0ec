/*
 * Chooses a Flash layout for the detected game, checks it against the running code, then drives
 * the game's own Flash routines through a GameCalls bridge. flashFnsFor and flashCandidatesFor
 * pick FlashFns by game kind, game code and revision. flashBadgeRule and flashCodeMatches compare
 * that layout with memory read through a callback, and may adjust how the badge is checked.
 * useFlash then picks a party slot, checks the badge, runs the setup routine and calls the
 * callback it installed, restoring the menu callbacks it overwrote. flashDark tells whether the
 * current map still needs lighting.
 */
package com.garromex.app.companion.data

/**
 * Same value as the -1 that flashBadgeRule stores in badgeFlag and useFlash tests to skip the
 * badge flag.
 */
const val NO_BADGE = -1

/**
 * These kinds get FLASH_FIRERED_REV0 whatever their game code or revision, because flashFnsFor
 * tests this set first.
 */
val FIRERED_REV0_HACKS = setOf(
    GameKind.ORANGE_ISLANDS, GameKind.UNBOUND, GameKind.RADICAL_RED, GameKind.ODYSSEY,
    GameKind.GAIA, GameKind.AMETHYST, GameKind.SWORD_SHIELD, GameKind.GS_CHRONICLES,
)

fun flashFnsFor(kind: GameKind?, gameCode: String, revision: Int, hack: Boolean): FlashFns? {
    // The hack flag opts out of every layout.
    if (hack) return null
    return when {
        kind in FIRERED_REV0_HACKS -> FLASH_FIRERED_REV0
        kind == GameKind.FIRERED && gameCode == "PUVV" -> FLASH_FIRERED_REV0
        kind == GameKind.GLAZED && gameCode == "BPEE" -> FLASH_EMERALD
        kind == GameKind.LAZARUS && gameCode == "BPEE" -> FLASH_LAZARUS
        kind == GameKind.IMPERIUM && gameCode == "BPEE" -> FLASH_IMPERIUM
        kind == GameKind.HEART_AND_SOUL && gameCode == "BPEE" -> FLASH_HEART_AND_SOUL
        kind == GameKind.FIRERED && gameCode == "BPRE" -> when (revision) {
            0 -> FLASH_FIRERED_REV0
            1 -> FLASH_FIRERED_REV1
            else -> null
        }
        kind == GameKind.FIRERED && gameCode == "BPGE" -> when (revision) {
            0 -> FLASH_LEAFGREEN_REV0
            1 -> FLASH_LEAFGREEN_REV1
            else -> null
        }
        // emeraldLegacy chooses between the two Emerald layouts for the same game code.
        kind == GameKind.EMERALD && gameCode == "BPEE" -> if (emeraldLegacy) FLASH_EMERALD_LEGACY else FLASH_EMERALD
        kind == GameKind.EMERALD && gameCode == "AXVE" -> when (revision) {
            0 -> FLASH_RUBY_REV0
            1, 2 -> FLASH_RUBY
            else -> null
        }
        kind == GameKind.EMERALD && gameCode == "AXPE" -> when (revision) {
            0 -> FLASH_SAPPHIRE_REV0
            1, 2 -> FLASH_SAPPHIRE
            else -> null
        }
        // Fallback key joins code and revision, so code "ABCD" at revision 1 looks up "ABCD1", and
        // a missing key gives null. A code matched above never gets here: "BPRE" at revision 2
        // already returned null.
        kind in setOf(GameKind.FIRERED, GameKind.EMERALD) -> FLASH_PORTS["$gameCode$revision"]
        else -> null
    }
}

fun flashBadgeRule(flash: FlashFns, read: (Long, Int) -> ByteArray): FlashFns? {
    // A zero badgeCheck means there is no check routine to verify, so the layout is used
    // unchanged.
    if (flash.badgeCheck == 0L) return flash
    val check = read(flash.badgeCheck, 16)
    if (crc32(check) == flash.badgeCheckCrc) return flash
    // Known byte pattern at +4: the badge flag is not required.
    val seq = byteArrayOf(1, 32) + ByteArray(8)
    // copyOfRange(4, 14) takes ten bytes, the same length as seq.
    if (check.copyOfRange(4, 14).contentEquals(seq)) return flash.copy(badgeFlag = -1)
    // If the trampoline can be followed, useFlash calls the found routine instead of reading the
    // flag. Otherwise the layout is rejected with null.
    cfruBadgeFn(flash.badgeCheck, check, read)?.let { return flash.copy(badgeFn = it) }
    return null
}

/**
 * Little-endian halfword: bytes 0x00, 0x48 give 0x4800.
 */
private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

/** Follows the trampoline at the badge check to the routine it jumps to and returns
 *  that routine's BL target as the badge function, or null if the code doesn't fit the shape. */
private fun cfruBadgeFn(check: Long, space16: ByteArray, read: (Long, Int) -> ByteArray): Long? {
    if (u16(space16, 0) != 0x4800 || u16(space16, 2) != 0x4700) return null  // CFRU trampoline shape
    // The literal in bytes 4..7 is the jump target. Bit 0 is cleared, and the target must lie in
    // the 0x08000000..0x09FFFFFF ROM range.
    val fn = readU32(space16.copyOfRange(4, 8)) and 0xFFFFFFFEL
    if (fn !in 0x08000000L..0x09FFFFFFL) return null
    // BL pair at fn+2/+4; the LDR/BX trampolines at +10 and +14 must point back into the badge check.
    val tramp = read(fn, 18)
    // Fixed halfwords must sit at offsets 0 and 6; at offset 8 only the high byte is compared.
    if (u16(tramp, 0) != 0x1C20 || u16(tramp, 6) != 0x2800 || u16(tramp, 8) and 0xFF00 != 0xD000) return null
    fun target(off: Int): Long? {
        val hw1 = u16(tramp, off); if (hw1 and 0xFF00 != 0x4800 || u16(tramp, off + 2) != 0x4700) return null
        val lit = (fn + off + 4) and 0xFFFFFFFCL          // Thumb LDR literal: align(pc) + imm8*4
        // Example: fn 0x08100000 and off 10 give pc 0x0810000E, aligned to 0x0810000C. With imm8
        // 2, the word is read at 0x08100014.
        return readU32(read(lit + (hw1 and 0xFF) * 4, 4)) and 0xFFFFFFFEL
    }
    val (pair, load) = u16(tramp, 2) to u16(tramp, 4)
    if (pair and 0xF800 != 0xF000 || load and 0xF800 != 0xF800) return null
    // The 11 bits of the first half go to bits 12..22 and those of the second to bits 1..11. Bit
    // 22 is the sign of the 23-bit offset. Example: pair 0xF7FF and load 0xFFFE give 0x7FFFFC,
    // which becomes -4, so quest is fn+2.
    var d = ((load and 0x7FF) shl 1) or ((pair and 0x7FF) shl 12)
    if (d and (1 shl 22) != 0) d -= 1 shl 23
    val quest = fn + 2 + 4 + d
    // Both trampolines must lead back to fixed offsets in this badge check, tying the routine to
    // it.
    if (target(10) != check + 0x3C || target(14) != check + 0x16 || quest !in 0x08000000L..0x09FFFFFFL) return null
    return quest
}

/** True when the first 32 bytes of every listed function match their expected CRC. */
internal fun flashCodeMatches(flash: FlashFns, read: (Long, Int) -> ByteArray): Boolean =
    flash.functions.zip(flash.codeCrcs).all { (fn, crc) -> crc32(read(fn, 32)) == crc }

/** Candidate Flash layouts for the running game. */
fun flashCandidatesFor(kind: GameKind?, gameCode: String, revision: Int, rebuild: Boolean): List<FlashFns> {
    // The layout is built from live core memory rather than taken from a table.
    if (kind == GameKind.HEART_AND_SOUL && runningHasep != null)
        return listOf(hasepFlash(runningHasep!!) { addr, len -> InProcessReader.readCoreMemory(addr, len) })
    if (rebuild && (gameCode == "AXVE" || gameCode == "AXPE"))
        return listOfNotNull(flashFnsFor(kind, gameCode, revision, false))
    // Other rebuilds are supported only for Emerald "BPEE", and each candidate is returned in this
    // order.
    if (rebuild) return if (kind == GameKind.EMERALD && gameCode == "BPEE") {
        listOf(FLASH_RECHARGED_EMERALD_V2_2_5,
            FLASH_RECHARGED_EMERALD_V2_2_8, FLASH_RECHARGED_EMERALD_REBALANCED_V2_2_8)
    } else emptyList()
    if (kind == GameKind.SOULGOLD) return if (gameCode == "BPEE")
        listOf(FLASH_SOULGOLD, FLASH_SOULGOLD_V1_2, FLASH_SOULGOLD_V1_2B,
            FLASH_SOULGOLD_V1_2C, FLASH_SOULGOLD_V1_2_1) else emptyList()
    return listOfNotNull(flashFnsFor(kind, gameCode, revision, false))
}

private fun flasher(p: PartyItemFns, flash: FlashFns, g: GameCalls): Int? {
    // The count is capped at 6, so a bad count byte cannot walk past the party.
    val n = (g.read(p.partyCount, 1)[0].toInt() and 0xff).coerceAtMost(6)
    val addrs = (0 until n).map { (p.party + it * p.monStride).toInt() }
    // A slot counts only when the egg field reads 0.
    val valid = addrs.indices.filter { g.call(p.getMonData, addrs[it], flash.monEggField) == 0L }
    // The first valid slot with the Flash move in any of its four move fields wins. Otherwise the
    // first valid slot is used, but only while HmFree is active.
    return valid.firstOrNull { s -> (0 until 4).any { g.call(p.getMonData, addrs[s], flash.monMoveField + it) == flash.flashMove.toLong() } }
        ?: valid.firstOrNull()?.takeIf { HmFree.active }
}

private fun readU32(b: ByteArray): Long {
    // Example: bytes 01 00 00 08 give 0x08000001.
    var v = 0L; for (i in 0..3) v = v or ((b[i].toLong() and 0xff) shl (8 * i)); return v
}

/** Runs the game's own Flash field-move setup for a party member that knows Flash,
 *  then calls the field callback it installed. */
fun useFlash(
    fns: FieldItemFns, flash: FlashFns, busy: Boolean,
    g: GameCalls,
): FlashResult {
    val party = fns.party ?: return FlashResult.FAILED
    return try {
    // Both CRC checks run before any game routine is called.
    if (!fieldItemCodeMatches(fns, g::read) || !flashCodeMatches(flash, g::read))
        return FlashResult.FAILED
    if (busy || g.call(fns.fieldControlsLocked) != 0L) return FlashResult.NOT_NOW
    val slot = flasher(party, flash, g) ?: return FlashResult.NO_FLASHER
    // Badge check: the game's own badge function if known, else the badge flag.
    val badgeGone =
        if (flash.badgeFn != 0L) g.call(flash.badgeFn, flash.fieldMove) == 0L
        else flash.badgeFlag != -1 && g.call(flash.flagGet, flash.badgeFlag) != 1L
    if (badgeGone) return FlashResult.NO_BADGE

    // The two callbacks and the slot id are saved because the setup routine overwrites them.
    val cb1 = g.read(flash.menuFieldCallback, 4)
    val cb2 = g.read(flash.postMenuFieldCallback, 4)
    val mso = g.read(flash.partyMenuSlotId, 1)
    if (!g.write(flash.partyMenuSlotId, byteArrayOf(slot.toByte()))) return FlashResult.FAILED
    val res = g.call(flash.setUpFieldMoveFlash)
    // The installed callback is captured before the originals are written back.
    val fn = readU32(g.read(flash.postMenuFieldCallback, 4))
    g.write(flash.menuFieldCallback, cb1)
    g.write(flash.postMenuFieldCallback, cb2)
    // The old slot id is restored only on failure, so on success the chosen slot stays set. The
    // lit flag then tells an already-lit map apart from a place where Flash can't be used.
    if (res != 1L) {
        g.write(flash.partyMenuSlotId, mso)
        return if (g.call(flash.flagGet, flash.litFlag) == 1L) FlashResult.ALREADY_LIT
        else FlashResult.CANT_USE_HERE
    }
    // Only a callback found in fieldCallbacks is called, compared with bit 0 cleared on both
    // sides.
    if (fn and 0xFFFFFFFEL !in flash.fieldCallbacks.map { it and 0xFFFFFFFEL }) return FlashResult.FAILED
    if (g.call(fn) < 0) return FlashResult.FAILED
    return FlashResult.OK
    } catch (_: Throwable) { return FlashResult.FAILED }
}

/** Whether the current map is a cave that hasn't been lit yet; null when that can't be read. */
fun flashDark(flash: FlashFns, read: (Long, Int) -> ByteArray, flag: (Int) -> Boolean?): Boolean? {
    // A read error or an empty array gives null instead of a guess.
    val cave = runCatching { read(flash.mapHeader + flash.caveOff, 1).getOrNull(0)?.toInt() }.getOrNull() ?: return null
    val lit = flag(flash.litFlag) ?: return null
    // Only a cave byte of exactly 1 counts as a cave.
    return cave == 1 && !lit
}
