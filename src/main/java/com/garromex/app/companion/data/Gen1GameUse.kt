package com.garromex.app.companion.data

/**
 * Gen 1 addresses used to assemble an item-use routine that runs at [ROUTINE], plus the evolution and code checks that go with it.
 */
class Gen1GameUse(
    val bankswitch: Int, val textIdInit: Int, val useItem: Int,
    val whiteOutWithDelay3: Int, val restoreScreenTiles: Int, val loadGbPal: Int,
    val initMapSprites: Int, val initMapSpritesBank: Int, val loadPlayerSpriteGraphics: Int,
    val loadCurrentMapView: Int, val updateSprites: Int,
    val curItem: Long, val pseudoItemId: Long, val curOpponent: Long, val fontLoaded: Long, val updateSpritesEnabled: Long,
    val medicinePick: Int, val evoStonePick: Int, val evoStoneItemId: Long,
    val clearSprites: Int, val partyMenuInit: Int, val drawPartyMenu: Int,
    val partyMenuSavedItem: Long, val partyMenuType: Long, val statusFlags5: Long,
    val evosMoves: Long,
    /** ROM addresses paired with the hex bytes expected there. */
    val signatures: List<Pair<Long, String>>,
) {
    /** Does `species` have an item evolution with `itemId` whose minimum level `level` reaches? Reads evos_moves[species] and walks the evo records. */
    fun evolvesWith(g: GameCalls, species: Int, itemId: Int, level: Int): Boolean {
        if (species == 0) return false
        // The pointer table holds one little-endian 2-byte entry per species, indexed from species
        // 1, so species 0 has no entry and is refused above.
        val raw = g.rom(evosMoves + (species - 1) * 2L, 2) ?: return false
        val ptr = (raw[0].toInt() and 0xFF) or (((raw[1].toInt() and 0xFF)) shl 8)
        // Only pointers into the switchable bank window can be mapped to a file offset; any other
        // value is treated as no evolution.
        if (ptr !in 0x4000..0x7FFF) return false
        // This maps the window pointer into bank 14: for example, 0x4123 becomes 0x4123 - 0x4000 +
        // 0x38000 = 0x38123. Only 32 bytes are read, so records past them are never seen.
        val evo = g.rom(ptr - 0x4000 + (14 * 0x4000).toLong(), 32) ?: return false
        var i = 0
        while (i < evo.size) {
            val method = evo[i].toInt() and 0xFF
            // A method byte of 0 ends the list, so reaching it means no item evolution matched.
            if (method == 0) return false
            // The i + 2 bound keeps the item and level reads inside the 32 bytes that were read.
            if (method == EVOLVE_ITEM && i + 2 < evo.size &&
                (evo[i + 1].toInt() and 0xFF) == itemId && level >= (evo[i + 2].toInt() and 0xFF)) return true
            // Item records take 4 bytes and other methods 3. A wrong stride would misread every
            // record after it.
            i += if (method == EVOLVE_ITEM) 4 else 3
        }
        return false
    }

    /** The code at each signature address must match the captured bytes, or we are not looking at the expected layout. */
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean {
        for ((address, sigHex) in signatures) {
            // Each two hex digits become one byte, so "CD1A" gives the bytes CD and 1A. A failed
            // read counts as a mismatch.
            val sig = sigHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val bytes = rom(address, sig.size) ?: return false
            if (!bytes.contentEquals(sig)) return false
        }
        return true
    }

    /**
     * Assembles the routine placed at [ROUTINE] that uses [itemId] from bag [slot]. Without a [target] it jumps into the game's item use;
     * with a party slot as [target] it goes straight to the medicine or evolution-stone pick. Either way it returns through the overworld
     * restore at the routine's head. Returns the entry address and the code.
     */
    fun routine(itemId: Int, slot: Int, whichPokemon: Long, statusFlags6: Long, target: Int = -1, species: Int = 0): Pair<Int, ByteArray> {
        val c = ArrayList<Int>()
        // Addresses are stored low byte first.
        fun word(v: Long) { c.add((v and 0xFF).toInt()); c.add(((v shr 8) and 0xFF).toInt()) }
        fun call(addr: Int) { c.add(0xCD); word(addr.toLong()) }
        val isStone = itemId in Gen1ItemCalls.STONES
        fun putFar(bank: Int, low16: Int) { // bank 0 is a plain call; otherwise ld b,bank ; ld hl,low16 ; call bankswitch
            if (bank == 0) { call(low16 and 0xFFFF); return }
            c.add(0x06); c.add(bank)   // ld b, bank
            c.add(0x21); word(low16.toLong() and 0xFFFF)
            call(bankswitch)
        }

        // ── overworld restore (the routine's head, returned to from the item use) ──
        if (isStone || itemId == 40) { // fade out and restore the screen unless a WARPS bit of statusFlags6 is set
            c.add(0xFA); word(statusFlags6)
            c.add(0xE6); c.add(WARPS)
            // The offset 6 is exactly two 3-byte calls. Adding or removing a call in this block
            // means this offset must change.
            c.add(0x20); c.add(0x06)   // jr nz, past the two calls
            call(whiteOutWithDelay3)
            call(restoreScreenTiles)
        }

        c.add(0x3E); c.add(0x90); c.add(0xE0); c.add(H_WY)        // hide the window
        call(loadGbPal); c.add(0xAF); c.add(0xE0); c.add(H_AUTO_BG_TRANSFER)     // loadGbPal + auto BG transfer off
        putFar(initMapSpritesBank.toLong().toInt(), initMapSprites.toLong().toInt())
        c.add(0x21); word(fontLoaded) // ld hl, fontLoaded
        c.add(0xCB); c.add(0x86)      // res 0,[hl]
        c.add(0xFA); word(statusFlags6) // ld a,[statusFlags6]
        c.add(0xCB); c.add(0x5F)      // bit 3,a
        // loadPlayerSpriteGraphics runs only while bit 3 is clear.
        c.add(0xCC); word(loadPlayerSpriteGraphics.toLong()) // call z, loadPlayerSpriteGraphics
        call(loadCurrentMapView)
        c.add(0x3E); c.add(0x01)      // ld a,1
        c.add(0xEA); word(updateSpritesEnabled)
        call(updateSprites)
        // This pops the bank pushed at entry. Anything pushed after that bank must already be off
        // the stack when this point is reached.
        c.add(0xF1)                   // pop af — the ROM bank saved at the entry
        c.add(0xE0); c.add(H_LOADED_ROM_BANK)
        // Writing to 0x2000 selects the ROM bank, keeping the MBC in step with hLoadedROMBank.
        c.add(0xEA); word(MBC_ROM_BANK)
        c.add(0xC9)
        // This address follows the head, so any change in the head's length moves it.
        val nulls = c.size + ROUTINE  // start of the direct-target path, jumped to from the entry
        if (target >= 0) {
            if (itemId == 40) {
                // draw the party menu with the target selected, keeping tile animations off meanwhile
                c.add(0xF0); c.add(H_TILE_ANIMATIONS); c.add(0xF5)  // ldh a,[hTileAnimations] ; push af
                c.add(0xAF); c.add(0xE0); c.add(H_TILE_ANIMATIONS)
                c.add(0x3E); c.add(USE_ITEM_PARTY_MENU); c.add(0xEA); word(partyMenuType)
                c.add(0x3E); c.add(target); c.add(0xEA); word(partyMenuSavedItem)
                call(whiteOutWithDelay3)
                call(clearSprites)
                call(partyMenuInit)
                call(drawPartyMenu)
                c.add(0x21); word(statusFlags5) // ld hl, statusFlags5
                c.add(0xCB); c.add(0xB6)        // res 6,[hl]
                c.add(0xF1); c.add(0xE0); c.add(H_TILE_ANIMATIONS) // pop af ; ldh [hTileAnimations],a
            }
            c.add(0x3E); c.add(target); c.add(0xEA); word(whichPokemon)     // ld [whichPokemon],target
            c.add(0x3E); c.add(species); c.add(0xEA); word(curItem)    // ld [curItem],species
            // Both the saved-bank byte and the MBC are set, so the two agree on bank 3.
            c.add(0x3E); c.add(ITEM_BANK); c.add(0xE0); c.add(H_LOADED_ROM_BANK); c.add(0xEA); word(MBC_ROM_BANK) // switch to the item bank
            // and a clears carry, and it clears Z because a is 3.
            c.add(0xA7)                       // and a
            c.add(0xC3); word(if (isStone) evoStonePick.toLong() else medicinePick.toLong())  // jp — stones use their own pick
        }
        // ── entry ──
        val entry = c.size + ROUTINE
        c.add(0xF0); c.add(H_LOADED_ROM_BANK); c.add(0xF5) // save the current ROM bank
        putFar(1, textIdInit)
        c.add(0xAF); c.add(0xEA); word(pseudoItemId)
        c.add(0x3E); c.add(itemId); c.add(0xEA); word(curItem)
        c.add(0x3E); c.add(slot); c.add(0xEA); word(whichPokemon)
        // The final ret of the item use lands at ROUTINE, which runs the overworld restore.
        c.add(0x21); word(ROUTINE.toLong()); c.add(0xE5)   // push the overworld restore as the return address
        if (target < 0) {
            c.add(0xC3); word(useItem.toLong())
        } else {
            c.add(0x3E); c.add(slot); c.add(0xF5)
            c.add(0x3E); c.add(itemId); c.add(0xF5)
            if (isStone) {
                // This runs while a still holds itemId from the previous push.
                c.add(0xEA); word(evoStoneItemId)
            }
            c.add(0x3E); c.add(0xFF); c.add(0xEA); word(updateSpritesEnabled)
            c.add(0xC3); word(nulls.toLong())
        }
        return Pair(entry, c.map { it.toByte() }.toByteArray())
    }

    companion object {
        const val ROUTINE = 0xDF1A
        private const val EVOLVE_ITEM = 2
        private const val H_AUTO_BG_TRANSFER = 0xBA
        private const val H_LOADED_ROM_BANK = 0xB8
        private const val H_TILE_ANIMATIONS = 0xD7
        private const val H_WY = 0xB0
        private const val ITEM_BANK = 3
        private const val MBC_ROM_BANK = 0x2000L
        private const val USE_ITEM_PARTY_MENU = 1
        private const val WARPS = 0x18
    }
}
