package com.garromex.app.companion.data

/**
 * The cheats the companion ships. A cheat only writes when the game holds a
 * value other than the one wanted, and each successful write is counted.
 */
object BuiltInCheats {

    /** Built-in cheats and their display labels. */
    enum class Kind(val label: String) {
        INFINITE_HP("INFINITE HP"),
        INFINITE_PP("INFINITE PP"),
        MAX_MONEY("MAX MONEY"),
    }

    /** The cheats this build can offer for [cfg]; empty when there is no
     *  config, so only what [Session] can actually write is listed. */
    fun supported(cfg: NativeConfig?): List<Kind> {
        if (cfg == null) return emptyList()
        return buildList {
            if (cfg.battleMons != 0L) { add(Kind.INFINITE_HP); add(Kind.INFINITE_PP) }
            if (cfg.moneyOff >= 0L) add(Kind.MAX_MONEY)
        }
    }

    /** Keeps each battler's PP baseline for the current battle. A change of
     *  species or moves is a different pokemon: its current PP is adopted. */
    class Session {
        private class Out(val who: ByteArray, val pp: ByteArray)
        private val out = HashMap<Int, Out>()

        /** Applies the enabled cheats once and returns the number of
         *  successful writes; an unreadable slot is left untouched. */
        fun step(
            cfg: NativeConfig,
            on: Set<Kind>,
            inBattle: Boolean,
            read: (Long, Int) -> ByteArray?,
            write: (Long, ByteArray) -> Boolean,
        ): Int {
            /**
             * Baselines are dropped outside battle, so the next battle adopts fresh PP.
             */
            if (!inBattle) out.clear()
            var n = 0
            if (inBattle && cfg.battleMons != 0L &&
                (Kind.INFINITE_HP in on || Kind.INFINITE_PP in on)) {
                val ly = cfg.battleMonLayout
                // Only battler slots 0 and 2 are patched; slot 2 sits at battleMons + 2 * layout
                // size.
                for (slot in intArrayOf(0, 2)) {
                    val va = cfg.battleMons + slot.toLong() * ly.size
                    val buf = read(va, ly.size) ?: continue
                    // A masked species of 0 marks an empty slot, which is skipped.
                    if (buf.u16le(ly.species) and ly.speciesMask == 0) continue

                    if (Kind.INFINITE_HP in on) {
                        val hp = buf.u16le(ly.hp)
                        val mx = buf.u16le(ly.maxHp)
                        // 1 <= hp: a fainted battler is left alone.
                        if (hp in 1 until mx && write(va + ly.hp, byteArrayOf(
                                (mx and 0xff).toByte(), ((mx ushr 8) and 0xff).toByte()))) n++
                    }

                    // Identity is the species bytes plus the 8 move bytes; a match keeps the old
                    // baseline.
                    val who = buf.copyOfRange(ly.species, ly.species + 2) +
                        buf.copyOfRange(ly.moves, ly.moves + 8)
                    val pp = buf.copyOfRange(ly.pp, ly.pp + 4)
                    val slotOut = out[slot]
                    val o = if (slotOut != null && slotOut.who.contentEquals(who)) slotOut
                            else Out(who, pp).also { out[slot] = it }
                    // Writes only when some move is below its baseline. Each move takes the higher
                    // value, so PP 10,3,0,0 with baseline 10,8,0,0 writes 10,8,0,0.
                    if (Kind.INFINITE_PP in on &&
                        (0 until 4).any { (pp[it].toInt() and 0xff) < (o.pp[it].toInt() and 0xff) }) {
                        val next = ByteArray(4) { i ->
                            maxOf(pp[i].toInt() and 0xff, o.pp[i].toInt() and 0xff).toByte()
                        }
                        if (write(va + ly.pp, next)) n++
                    }
                }
            }
            if (Kind.MAX_MONEY in on && cfg.moneyOff >= 0L) n += maxMoney(cfg, read, write)
            return n
        }

        private fun maxMoney(
            cfg: NativeConfig,
            read: (Long, Int) -> ByteArray?, write: (Long, ByteArray) -> Boolean,
        ): Int {
            // Resolves a save-block pointer; 0 when it can't be read.
            fun ptr(p: Long): Long {
                if (cfg.staticSaveBlocks) return p
                return read(p, 4)?.u32le(0) ?: 0L
            }

            val ptr = ptr(cfg.saveBlock1Ptr)
            // An unreadable pointer resolves to 0, which this range check rejects.
            if (ptr !in 0x02000000L until 0x04000000L) return 0
            // Money is stored XORed with the save's encryption key when the
            // title has one.
            val enc =
                if (cfg.encryptionKeyOff >= 0L) {
                    val ptr2 = ptr(cfg.saveBlock2Ptr)
                    if (ptr2 !in 0x02000000L until 0x04000000L) return 0
                    read(ptr2 + cfg.encryptionKeyOff, 4)?.u32le(0) ?: return 0
                } else 0L
            // With no key, enc is 0, so want equals maxMoney.
            val want = cfg.maxMoney xor enc
            val abs = ptr + cfg.moneyOff
            val cur = read(abs, 4)?.u32le(0) ?: return 0
            // When the value is already at target, nothing is written or counted.
            if (cur == want) return 0
            // Little-endian, the same order the u32le read uses.
            val b = ByteArray(4) { (want shr (8 * it)).toByte() }
            return if (write(abs, b)) 1 else 0
        }
    }
}
