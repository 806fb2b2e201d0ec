package com.garromex.app.companion.data

/**
 * Reads art and name tables out of Nintendo DS ROM data.
 */
object NdsArt {

    @Volatile private var names: Names? = null

    /** Per-ROM name and description tables. */
    class Names(
        val species: List<String?>,
        val moves: List<String?>,
        val items: List<String?>,
        val places: List<String?>,
        val language: Char,
        val gen5: Boolean = false,
        /** Black 2 / White 2 ROM: its added item names are layered on top of Black's. */
        val bw2: Boolean = false,
        val itemTexts: List<String?> = emptyList(),
        val moveTexts: List<String?> = emptyList(),
        val russian: Boolean = false,
        /** Ability names by ability id. */
        val abilities: List<String?> = emptyList(),
    ) {
        /** Built-in species names, overridden by the ROM's own non-blank names (ids above 0). */
        val speciesMerged: Map<Int, String> by lazy {
            val gen4naming = if (gen5) speciesNamesBlack
                             else speciesNamesPlatinum
            // In a Map plus, right-hand pairs win, so a non-blank ROM name replaces the built-in
            // name for the same id. A blank ROM entry keeps the built-in name.
            gen4naming + (1 until species.size).mapNotNull { i -> species(i)?.takeIf { i > 0 }?.let { i to it } }
        }

        /** Built-in move data by move id, with the name replaced by the ROM's own where it has one. */
        val movesMerged: Map<Int, MoveInfo> by lazy {
            val base = if (gen5) moveDataBlack else moveDataPlatinum
            // Only ids present in the built-in table appear here. A ROM move name with no built-in
            // entry is dropped.
            base.mapValues { (i, info) -> move(i)?.let { info.copy(name = it) } ?: info }
        }
        /** Heart Gold item names, overridden by the ROM's own non-blank names (ids above 0). */
        private val itemsHg: Map<Int, String> by lazy {
            // Id 0 is never taken from the ROM, so any built-in entry for 0 stays.
            itemNamesHeartGold + (0 until items.size).mapNotNull { i -> item(i)?.takeIf { i > 0 }?.let { i to it } }
        }
        /** Black 2 (Black + added), Black or Platinum item names, overridden by the ROM's own
         *  non-blank names (ids above 0). */
        private val itemsPt: Map<Int, String> by lazy {
            (if (bw2) itemNamesBlack + itemNamesBlack2Added
             else if (gen5) itemNamesBlack else itemNamesPlatinum) +
                (0 until items.size).mapNotNull { i -> item(i)?.takeIf { i > 0 }?.let { i to it } }
        }
        fun species(id: Int): String? = species.getOrNull(id)?.takeIf { it.isNotBlank() }
        /**
         * Trims before the empty check, so whitespace-only names and id 0 both give null.
         */
        fun ability(id: Int): String? = abilities.getOrNull(id)?.trim()?.takeIf { it.isNotEmpty() && id > 0 }
        fun move(id: Int): String? = moves.getOrNull(id)?.takeIf { it.isNotBlank() }
        fun item(id: Int): String? = items.getOrNull(id)?.takeIf { it.isNotBlank() }
        /** Item description text, collapsed to one line. */
        fun itemText(id: Int): String? = itemTexts.getOrNull(id)?.let(::oneLine)
        /** Move description text, collapsed to one line. */
        fun moveText(id: Int): String? = moveTexts.getOrNull(id)?.let(::oneLine)
        fun place(id: Int): String? = places.getOrNull(id)?.takeIf { it.isNotBlank() }
        /** Item names keyed by item id: the Heart Gold table or the Platinum/Black one. */
        fun itemsMerged(heartGold: Boolean): Map<Int, String> = if (heartGold) itemsHg else itemsPt
    }

    // ─────────── NARC ───────────
    private class Narc(val d: ByteArray) {
        private val fat: Int
        private val count: Int
        private val base: Int

        init {
            require(d.asciiString(0, 4) == "NARC") { "not a NARC" }
            // FATB block follows the header; FNTB follows FATB; file data starts after the GMIF header.
            val fatb = u16(d, 12)
            // FATB's own header is 12 bytes. Its entries follow, 8 bytes each, holding start and
            // end offsets.
            fat = fatb + 12
            count = u16(d, fatb + 8)
            val fntb = fatb + u32(d, fatb + 4).toInt()
            // Skips the FNTB block and then the 8-byte GMIF header. The FAT offsets are counted
            // from this point.
            base = fntb + u32(d, fntb + 4).toInt() + 8
        }

        fun member(i: Int): ByteArray? {
            // Out-of-range indices give null instead of throwing.
            if (i < 0 || i >= count) return null
            // For example, member 2 reads its start at fat + 16 and its end at fat + 20.
            val s = u32(d, fat + i * 8).toInt(); val e = u32(d, fat + i * 8 + 4).toInt()
            return d.copyOfRange(base + s, base + e)
        }
        val size get() = count
    }

    private class Oam(val x: Int, val y: Int, val w: Int, val h: Int, val tile: Int, val pal: Int, val hf: Boolean, val vf: Boolean)
}
