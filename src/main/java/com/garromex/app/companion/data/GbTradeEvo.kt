package com.garromex.app.companion.data

/**
 * Per-game addresses for forcing a trade evolution on a party mon: where the evolution table lives,
 * which routines the injected code calls, and byte signatures that identify a matching ROM.
 */
sealed class GbTradeEvo {
    /** Reads the byte at [addr]. */
    protected fun u8(g: GameCalls, addr: Long): Int = g.read(addr, 1)[0].toInt() and 0xFF

    /**
     * Converts a banked pointer-table entry to a ROM file offset. Entry index is two bytes,
     * little-endian, at 2*index; a pointer outside the 0x4000..0x7FFF window gives null. Example:
     * bank 0x0E, table 0x71E5 gives 0x38000 + 0x31E5 = 0x3B1E5.
     */
    protected fun pointer(g: GameCalls, bank: Int, table: Int, index: Int): Long? {
        val base = bank * 0x4000L
        val p = g.rom(base + (table - 0x4000) + 2 * index, 2) ?: return null
        val addr = (p[0].toInt() and 0xFF) or ((p[1].toInt() and 0xFF) shl 8)
        return if (addr in 0x4000..0x7FFF) base + (addr - 0x4000) else null
    }

    /** ROM offsets paired with the hex bytes expected there. */
    abstract val signatures: List<Pair<Long, String>>

    /**
     * Gen 1. [helper] builds injected machine code that runs the trade-evolution routine for one party
     * slot; internalToDex converts an internal species index to its National Dex number.
     */
    class Gen1(
        val stub: Long,
        val loadedRomBank: Int,
        val textId: Int,
        val displayTextIdInit: Pair<Int, Int>,
        val saveScreenTiles2: Int,
        val whichPokemon: Int, val forceEvolution: Int, val linkState: Int,
        val tryEvolvingMon: Pair<Int, Int>,
        val playDefaultMusic: Int,
        val clearScreen: Int,
        val restoreScreen: Pair<Int, Int>,
        val redrawMapView: Pair<Int, Int>,
        val closeTextDisplay: Int,
        /** [bank, address] of the evolutions/moves pointer table that targets() walks by internal species. */
        val evosMoves: Pair<Int, Int>,
        val internalToDex: IntArray,
        override val signatures: List<Pair<Long, String>>,
    ) : GbTradeEvo() {
        /** Party mon key -> National Dex number it evolves into by trade. */
        fun targets(g: GameCalls, partyCount: Long): Map<Long, Int> {
            // The count is capped at 6 so a corrupt count byte never reads past the party.
            val n = u8(g, partyCount).coerceAtMost(6)
            val p = g.read(partyCount + PARTY_OFF, n * MON_SIZE)
            val out = LinkedHashMap<Long, Int>()
            for (i in 0 until n) {
                val o = i * MON_SIZE
                val to = into(g, p[o].toInt() and 0xFF, p[o + LEVEL].toInt() and 0xFF) ?: continue
                // Species beyond the table or mapping to 0 get no entry.
                val dex = if (to in internalToDex.indices) internalToDex[to] else 0
                if (dex != 0) out[gen1MonKey(p, o)] = dex
            }
            return out
        }
        private fun into(g: GameCalls, species: Int, level: Int): Int? {
            if (species == 0) return null
            // The table starts at species 1; species 0 is an empty slot and is rejected above.
            val ptr = pointer(g, evosMoves.first, evosMoves.second, species - 1) ?: return null
            val e = g.rom(ptr, 16) ?: return null
            var j = 0
            // Entries are scanned only while a full three-byte entry fits in the 16 bytes read.
            while (j + 2 < e.size) {
                val m = e[j].toInt() and 0xFF
                if (m == 0) break
                when (m) {
                    // The first trade entry decides: below its level byte the result is null, and
                    // later entries are not scanned.
                    EVOLVE_TRADE -> return if (level >= (e[j + 1].toInt() and 0xFF)) e[j + 2].toInt() and 0xFF else null
                    // Item entries take four bytes; every other kind takes three.
                    EVOLVE_ITEM -> j += 4
                    else -> j += 3
                }
            }
            return null
        }

        /** Machine code that runs the trade evolution for party [slot], then restores the screen and closes the text display. */
        fun helper(slot: Int, bankswitch: Int): ByteArray = buildList {
            fun hi(v: Int) = (v shr 8) and 0xFF
            fun lo(v: Int) = v and 0xFF
            fun call(addr: Int) = listOf(0xCD, lo(addr), hi(addr))
            // ld b, bank; ld hl, address; call bankswitch
            fun farCallP(pair: Pair<Int, Int>) = listOf(0x06, pair.first, 0x21, lo(pair.second), hi(pair.second)) + call(bankswitch)
            // ld a, value; ld [addr], a
            fun st(value: Int, addr: Int) = listOf(0x3E, value, 0xEA, lo(addr), hi(addr))
            // ldh a, [loadedRomBank]; push af
            add(0xF0); add(lo(loadedRomBank)); add(0xF5)
            // ld a, 1; ldh [textId], a
            addAll(listOf(0x3E, 0x01, 0xE0, lo(textId)))
            // displayTextIdInit, SaveScreenTilesToBuffer2, whichPokemon = slot, forceEvolution = 1,
            // linkState = trading, then tryEvolvingMon.
            addAll(farCallP(displayTextIdInit)); addAll(call(saveScreenTiles2))
            // These are set before the far call to tryEvolvingMon and cleared right after it.
            addAll(st(slot, whichPokemon)); addAll(st(0x01, forceEvolution))
            addAll(st(LINK_STATE_TRADING, linkState)); addAll(farCallP(tryEvolvingMon))
            // xor a; clear linkState and forceEvolution.
            addAll(listOf(0xAF, 0xEA, lo(linkState), hi(linkState), 0xEA, lo(forceEvolution), hi(forceEvolution)))
            // call playDefaultMusic and clearScreen, far-call restoreScreen and redrawMapView, jp closeTextDisplay.
            addAll(call(playDefaultMusic)); addAll(call(clearScreen))
            addAll(farCallP(restoreScreen)); addAll(farCallP(redrawMapView))
            // This is a jump, not a call, so the helper returns through closeTextDisplay and has
            // no ret of its own.
            addAll(listOf(0xC3, lo(closeTextDisplay), hi(closeTextDisplay)))
        }.map { it.toByte() }.toByteArray()

        private companion object {
            const val EVOLVE_ITEM = 2
            const val EVOLVE_TRADE = 3
            const val LEVEL = 33
            const val LINK_STATE_TRADING = 0x32
            const val MON_SIZE = 44     // bytes per party mon
            const val PARTY_OFF = 0x08L // party mons, relative to the party count
        }
    }

    /**
     * Gen 2. The queued script is event-script commands: opentext, loadmem of the party slot and link
     * mode, callasm of the evolution routine, loadmem resetting the link mode, then reloadmap and end.
     */
    class Gen2(
        val script: Int,
        val curPartyMon: Int,
        val linkMode: Int,
        val evolvePokemon: Pair<Int, Int>,
        val evosAttacks: Pair<Int, Int>,
        override val signatures: List<Pair<Long, String>>,
        /** Command bytes for reloadmap and end; they differ between versions. */
        val reloadmapCommand: Int = 0x7B,
        val endCommand: Int = 0x91,
    ) : GbTradeEvo() {
        /** Party mon key -> species it evolves into by trade; eggs are skipped. */
        fun targets(g: GameCalls, partyCount: Long): Map<Long, Int> {
            val n = u8(g, partyCount).coerceAtMost(6)
            // The species list holds EGG for eggs, so eggs are recognised here rather than from
            // the mon struct.
            val species = g.read(partyCount + 1, n)
            val p = g.read(partyCount + PARTY_OFF, n * MON_SIZE)
            val out = LinkedHashMap<Long, Int>()
            for (i in 0 until n) {
                if ((species[i].toInt() and 0xFF) == EGG) continue
                val o = i * MON_SIZE
                // Byte 1 of a party mon is its held item.
                val to = into(g, p[o].toInt() and 0xFF, p[o + 1].toInt() and 0xFF) ?: continue
                out[gen2MonKey(p, o)] = to
            }
            return out
        }
        private fun into(g: GameCalls, species: Int, item: Int): Int? {
            // A held Everstone blocks any trade evolution.
            if (species == 0 || item == EVERSTONE) return null
            val ptr = pointer(g, evosAttacks.first, evosAttacks.second, species - 1) ?: return null
            val e = g.rom(ptr, 24) ?: return null
            var j = 0
            while (j + 2 < e.size) {
                val m = e[j].toInt() and 0xFF
                when (m) {
                    // A zero method byte ends the list.
                    0 -> return null
                    // An item byte of 0xFF needs no item; otherwise it must match the held item. A
                    // non-matching trade entry falls through so later entries are still scanned.
                    EVOLVE_TRADE -> if ((e[j + 1].toInt() and 0xFF) == 0xFF || (e[j + 1].toInt() and 0xFF) == item) return e[j + 2].toInt() and 0xFF
                    // Stat entries take four bytes; continue skips the shared three-byte step.
                    EVOLVE_STAT -> { j += 4; continue }
                }
                j += 3 // all other evolution entries are three bytes long
            }
            return null
        }
        /** The queued trade script that evolves [slot]. */
        fun queuedScript(slot: Int): ByteArray = buildList {
            fun hi(v: Int) = (v shr 8) and 0xFF
            fun lo(v: Int) = v and 0xFF
            add(OPENTEXT)
            // loadmem takes a little-endian address followed by the value.
            addAll(listOf(LOADMEM, lo(curPartyMon), hi(curPartyMon), slot))
            addAll(listOf(LOADMEM, lo(linkMode), hi(linkMode), LINK_TRADECENTER))
            addAll(listOf(CALLASM, evolvePokemon.first, lo(evolvePokemon.second), hi(evolvePokemon.second)))
            // Link mode is reset to 0 after callasm so later code no longer sees a trade-center
            // link.
            addAll(listOf(LOADMEM, lo(linkMode), hi(linkMode), 0x00))
            add(reloadmapCommand); add(endCommand)
        }.map { it.toByte() }.toByteArray()

        private companion object {
            const val CALLASM = 0x0E
            const val EGG = 0xFD
            const val EVERSTONE = 0x70
            const val EVOLVE_STAT = 5
            const val EVOLVE_TRADE = 3
            const val ITEM = 1
            const val LINK_TRADECENTER = 0x02
            const val LOADMEM = 0x1B
            const val MON_SIZE = 48     // bytes per party mon
            const val OPENTEXT = 0x47
            const val PARTY_OFF = 0x08L // party mons, relative to the party count
        }
    }
}
