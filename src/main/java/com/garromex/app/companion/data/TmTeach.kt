package com.garromex.app.companion.data

/**
 * TM/HM teaching through the game's own party-menu routine: the item goes into the
 * special var, the use-item callback is pointed at the TM/HM handler, and the game's
 * party menu opens for it. Every function address is checked against the loaded
 * build (code CRC) before anything runs, so a mismatched build fails cleanly.
 */

internal const val TM_FADE_FRAMES = 30

/** Map a loaded ROM to the TM/HM function set we verified addresses for, else null. */
internal fun tmFnsFor(kind: GameKind, gameCode: String, revision: Int, hack: Boolean): TmFns? = when {
    // Hacks and Amethyst have no verified set here.
    hack || kind == GameKind.AMETHYST -> null
    // FireRed REV0 hacks (and the PUVV FireRed build) use the FireRed REV0 set.
    kind in FIRERED_REV0_HACKS || (kind == GameKind.FIRERED && gameCode == "PUVV") -> TM_FIRERED_REV0
    // Glazed uses the Emerald set when its code is BPEE.
    kind == GameKind.GLAZED -> if (gameCode == "BPEE") TM_EMERALD else null
    kind == GameKind.FIRERED && gameCode == "BPRE" -> when (revision) {
        0 -> TM_FIRERED_REV0
        1 -> TM_FIRERED_REV1
        else -> null
    }
    // BPGE (LeafGreen) is reported under the FIRERED kind.
    kind == GameKind.FIRERED && gameCode == "BPGE" -> when (revision) {
        0 -> TM_LEAFGREEN_REV0
        1 -> TM_LEAFGREEN_REV1
        else -> null
    }
    // Emerald: the legacy or the current set, per emeraldLegacy.
    kind == GameKind.EMERALD && gameCode == "BPEE" -> if (emeraldLegacy) TM_EMERALD_LEGACY else TM_EMERALD
    // Ruby/Sapphire: REV0 has its own set; REV1 and REV2 share one.
    kind == GameKind.EMERALD && gameCode == "AXVE" -> when (revision) {
        0 -> TM_RUBY_REV0
        // Revisions 1 and 2 share one address set; any other revision has none.
        1, 2 -> TM_RUBY
        else -> null
    }
    kind == GameKind.EMERALD && gameCode == "AXPE" -> when (revision) {
        0 -> TM_SAPPHIRE_REV0
        1, 2 -> TM_SAPPHIRE
        else -> null
    }
    // Other FireRed/Emerald builds: looked up in the ported tables by code + revision.
    (kind == GameKind.FIRERED || kind == GameKind.EMERALD) -> TM_PORTS[gameCode + revision]
    else -> null
}

/**
 * Verified-address sets to try for this ROM: the one [tmFnsFor] resolves, or for a
 * rebuilt Emerald every Recharged Emerald v2 layout. Empty when none is baked.
 */
internal fun tmCandidatesFor(
    kind: GameKind,
    gameCode: String,
    revision: Int,
    rebuild: Boolean,
): List<TmFns> {
    // A rebuilt Ruby/Sapphire still resolves to its own base set.
    if (rebuild && (gameCode == "AXVE" || gameCode == "AXPE")) {
        // hack = false, so a rebuilt Ruby/Sapphire gets its base set rather than null.
        val hackTm = tmFnsFor(kind, gameCode, revision, hack = false)
        return listOfNotNull(hackTm)
    }
    if (rebuild) {
        // Every known rebuilt-Emerald layout is offered, and the caller picks the one that
        // matches.
        return if (kind == GameKind.EMERALD && gameCode == "BPEE") {
            listOf(
                TM_RECHARGED_EMERALD_V2_2_5,
                TM_RECHARGED_EMERALD_V2_2_8,
                TM_RECHARGED_EMERALD_REBALANCED_V2_2_8,
            )
        } else {
            // No verified set exists for other rebuilds.
            emptyList()
        }
    }
    return listOfNotNull(tmFnsFor(kind, gameCode, revision, hack = false))
}

/**
 * Checks every function of [tm] against the loaded ROM: the CRC-32 of its first
 * 32 bytes, read through [read], must match the baked CRC.
 */
internal fun tmCodeMatches(tm: TmFns, read: (Long, Int) -> ByteArray): Boolean =
    tm.functions.zip(tm.codeCrcs).all { (fn, crc) -> crc32(read(fn, 32)) == crc }

// Little-endian u32 ↔ byte helpers.
private fun word(v: Long) = ByteArray(4) { ((v shr (8 * it)) and 0xFFL).toByte() }

/**
 * Inverse of [word]: bytes 56 34 12 08 → 0x08123456.
 */
private fun readU32(b: ByteArray): Long =
    (0..3).fold(0L) { acc, i -> acc or ((b[i].toLong() and 0xFFL) shl (8 * i)) }

/**
 * Starts a TM/HM teach: verifies that [itemId] is taught by [tm] and that the code
 * matches, that the field is free, the bag holds the item and the party isn't empty,
 * then locks controls and fades the screen. [tmFinish] does the rest.
 */
internal fun tmStart(fns: FieldItemFns, tm: TmFns, itemId: Int, busy: Boolean, g: GameCalls): ItemUseResult {
    val party = fns.party ?: return ItemUseResult.FAILED
    return try {
        // Nothing runs in game code until the item is confirmed as one [tm] teaches and both
        // function sets match their CRCs.
        val authOk = tm.teaches(itemId) && fieldItemCodeMatches(fns, g::read) && tmCodeMatches(tm, g::read)
        if (!authOk) return ItemUseResult.FAILED
        // A busy companion or locked field controls means retry later (NOT_NOW), not failure.
        if (busy || g.call(fns.fieldControlsLocked) != 0L) return ItemUseResult.NOT_NOW
        if (g.call(fns.checkBagHasItem, itemId, 1) != 1L) return ItemUseResult.NONE_LEFT
        // An empty party has nobody to teach.
        if ((g.read(party.partyCount, 1)[0].toInt() and 0xFF) == 0) return ItemUseResult.FAILED
        // Controls stay locked and the screen faded until [tmFinish] succeeds or its failure path
        // undoes both.
        g.call(tm.lockControls)
        g.call(tm.fadeScreen, 1, 0)
        ItemUseResult.USED
    } catch (_: Throwable) {
        ItemUseResult.FAILED
    }
}

/**
 * Second half of a teach: puts [itemId] in the special var, points the use-item
 * callback at the TM/HM handler and opens the game's party menu on the first slot.
 * On failure the screen is faded back and controls unlocked. [leftField] skips it all.
 */
internal fun tmFinish(tm: TmFns, itemId: Int, g: GameCalls, leftField: Boolean = false): Boolean {
    // The user left the field mid-teach — do nothing.
    if (leftField) return false
    // Builds with a bag-return routine take their own path.
    if (tm.bagReturn != 0L) return tmFinishBagWay(tm, itemId, g)
    val ok = try {
        g.call(tm.cleanupOverworld)
        // Item id is stored as a little-endian u16, e.g. 0x121 → bytes 0x21, 0x01.
        if (g.write(tm.specialVarItemId, byteArrayOf(itemId.toByte(), (itemId shr 8).toByte())) &&
            g.write(tm.itemUseCb, word(tm.itemUseCbTmhm or 1L)) &&
            g.write(tm.partyMenu + tm.partyMenuSlotOff, byteArrayOf(0))
        ) {
            g.call(tm.showPartyMenuForItemUse)
            // If the party menu came up, point its exit at the field; else set the
            // field callback directly.
            if (readU32(g.read(tm.mainCallback2, 4)) and 0xFFFFFFFEL == (tm.initPartyMenu and 0xFFFFFFFEL)) {
                // This write's result becomes the teach's result.
                g.write(tm.partyMenu, word(tm.returnToField or 1L))
            } else {
                // The call's return value is ignored; reaching here counts as success.
                g.call(tm.setMainCallback2, (tm.returnToField or 1L).toInt())
                true
            }
        } else {
            false
        }
    } catch (_: Throwable) {
        false
    }
    // Undoes [tmStart]'s fade and lock; errors while undoing are swallowed so false is still
    // returned.
    if (!ok) {
        runCatching {
            g.call(tm.fadeScreen, 0, 0)
            g.call(tm.unlockControls)
        }
    }
    return ok
}

/** Path for builds with a bag-return routine: the same setup with the item-use type
 *  cleared, then the party menu opens. True once it's up; else refades and unlocks. */
private fun tmFinishBagWay(tm: TmFns, itemId: Int, g: GameCalls): Boolean {
    val ok = try {
        if (g.write(tm.specialVarItemId, byteArrayOf(itemId.toByte(), (itemId shr 8).toByte())) &&
            g.write(tm.itemUseType, byteArrayOf(0)) &&
            g.write(tm.itemUseCb, word(tm.itemUseCbTmhm or 1L))
        ) {
            g.call(tm.showPartyMenuForItemUse)
            // Success only if the main callback now points at the party-menu init routine.
            readU32(g.read(tm.mainCallback2, 4)) and 0xFFFFFFFEL == (tm.initPartyMenu and 0xFFFFFFFEL)
        } else {
            false
        }
    } catch (_: Throwable) {
        false
    }
    if (!ok) {
        runCatching {
            g.call(tm.fadeScreen, 0, 0)
            g.call(tm.unlockControls)
        }
    }
    return ok
}

/**
 * One watch cycle after a bag-return teach: when the game heads back to the bag,
 * send it to the field instead. True while it is neither returning to the bag nor
 * back on the overworld.
 */
internal fun tmBagReturnWatch(tm: TmFns, g: GameCalls): Boolean {
    val cb = readU32(g.read(tm.mainCallback2, 4)) and 0xFFFFFFFEL
    return when (cb) {
        (tm.bagReturn and 0xFFFFFFFEL) -> {
            // Redirects the return-to-bag to the field; returning false ends the watch.
            g.write(tm.mainCallback2, word(tm.returnToField or 1L))
            false
        }
        (tm.overworld and 0xFFFFFFFEL) -> false   // back on the overworld
        else -> true                              // still in a menu — keep watching
    }
}
