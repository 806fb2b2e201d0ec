package com.garromex.app.companion.data.save

/**
 * A ROM, read a page at a time.
 *
 * Once [keepRead] has run, only the pages read before are kept and the whole file is let go;
 * a byte outside them then reads as 0.
 */
class RomBytes(full: ByteArray) {

    val size = full.size

    private var full: ByteArray? = full

    /** The whole ROM. Refused once it was let go. */
    val whole: ByteArray get() = full ?: error("the ROM was let go; only the pages read are kept")

    /**
     * There is one flag per 4096-byte page, rounded up, so a ROM of 4097 bytes has 2.
     */
    private val touched = BooleanArray((size + PAGE - 1) / PAGE)

    private var pages: Map<Int, ByteArray> = emptyMap()

    operator fun get(i: Int): Byte {
        val whole = full
        if (whole != null) {
            touched[i ushr SHIFT] = true
            return whole[i]
        }
        // Once the ROM is let go, a byte on a page never read comes back as 0.
        return pages[i ushr SHIFT]?.get(i and (PAGE - 1)) ?: 0
    }

    fun u8(off: Int) = this[off].toInt() and 0xFF
    fun u16(off: Int) = u8(off) or (u8(off + 1) shl 8)
    fun u32(off: Int): Long = u16(off).toLong() or (u16(off + 2).toLong() shl 16)

    /** [n] bytes from [off]; bytes past the end of the ROM read as 0. */
    fun copy(off: Int, n: Int): ByteArray = ByteArray(n) { i ->
        val j = off + i
        if (j < size) this[j] else 0
    }

    /** Keeps the pages read so far and lets the whole ROM go. */
    fun keepRead() {
        // A second call is a no-op because the whole ROM is already gone.
        val whole = full ?: return
        pages = touched.indices.filter { touched[it] }.associateWith {
            // The last page is cut at the ROM's end, so it may be shorter than PAGE.
            whole.copyOfRange(it * PAGE, minOf(size, (it + 1) * PAGE))
        }
        full = null
    }

    val keptBytes: Int get() = pages.values.sumOf { it.size }

    companion object {
        private const val SHIFT = 12
        private const val PAGE = 1 shl SHIFT

        /**
         * [make] (the rules over a [RomBytes]), then every table the rules use read once, then
         * [keepRead], so later reads find the pages they need.
         */
        fun <R : Gen3Rules> compact(rom: ByteArray, make: (RomBytes) -> R): R {
            val b = RomBytes(rom)
            val rules = make(b)
            val lastMove = rules.lastMove
            val abilities = HashSet<Int>()
            // Each table is read here only so its pages get marked; anything not touched before
            // keepRead reads as 0 afterwards.
            for (i in 0..rules.eggSpecies + 1) {
                rules.speciesName(i); rules.nationalDex(i); rules.genderRatio(i)
                rules.baseStats(i); rules.inRegionalDex(i); rules.types(i)
                abilities.addAll(rules.abilities(i))
                for (lvl in 0..100) rules.expForLevel(i, lvl)
                rules.learnable(i, 100)
            }
            for (ability in abilities) rules.abilityName(ability)
            for (m in 0..lastMove + 1) { rules.moveName(m); rules.basePp(m); rules.moveType(m) }
            for (it in 0..2100) {
                rules.itemName(it); rules.pocketOf(it); rules.tmHmMove(it)
                rules.isHm(it); rules.isMail(it)
            }
            for (pk in BagPocket.entries) rules.bagItems(pk)
            // The property is read only for the pages it touches.
            rules.tradeEvolutions
            rules.holdable()
            b.keepRead()
            return rules
        }
    }
}
