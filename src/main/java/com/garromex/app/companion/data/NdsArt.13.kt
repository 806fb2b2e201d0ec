package com.garromex.app.companion.data

object NdsArt {
    /**
     * Per-game file paths and table indices of a Gen 5 ROM.
     * [frontMember] maps a species to its member index in the [front] archive;
     * [categoryLine] and [descriptionLine] map a species to its line in the
     * [category] and [description] text banks.
     */
    private data class Gen5Files(
        val icons: String,
        val items: String,
        val dex: String,
        val front: String,
        val iconPalettes: ByteArray,
        val itemIcons: Map<Int, Int>, // item id -> icon index
        val townMap: String,
        val map: String,
        val town: (Int) -> String,
        val player: String,
        val cursor: (Int) -> String,
        val townCells: List<Pair<Int, IntArray>>,
        val description: Int,
        val category: Int,
        val abilities: Int,
        val regional: Int,
        val iconBase: Int = 7,
        val iconIds: List<IntRange> = listOf(1..650),
        val iconNumber: (Int) -> Int = { it },
        val mapAndDex: Boolean = true,
        val dexSpecies: List<IntRange> = listOf(1..649),
        val categoryLine: (Int) -> Int = { it },
        val descriptionLine: (Int) -> Int = { it },
        val frontMember: (Int) -> Int = { it * 20 },
        val wideMap: Boolean = false,
    )

    /**
     * Cached species icons. Icons that can't be decoded are remembered in
     * [missing] so they aren't tried again.
     */
    class MonIcons(
        private val member: (Int) -> ByteArray,
        private val palettes: List<IntArray>,
        private val palIdx: ByteArray, // species -> palette slot
        private val base: Int,
        private val step: Int,
        private val egg: Int,
        private val last: Int = egg,
    ) {
        private val cache = LockedMap<Int, RomArt.Image>()
        private val missing = LockedMap<Int, Unit>()

        fun get(species: Int, isEgg: Boolean = false): RomArt.Image? {
            val s = if (isEgg) egg else species
            // Eggs are looked up under the egg slot, so the bound reaches egg even when last is
            // smaller.
            if (s !in 1..maxOf(egg, last) || missing.contains(s)) return null
            cache.get(s)?.let { return it }
            // A species past the end of palIdx uses palette slot 0. A slot past the end of
            // palettes gives no image.
            val palette = palettes.getOrNull(palIdx.getOrNull(s)?.toInt() ?: 0)
            // The member index is base + step * slot, so with base 7 and step 2, species 25 reads
            // member 57.
            val image = if (palette != null) icon(member(base + step * s), palette) else null
            // Failures are recorded in missing, so an undecodable icon is only attempted once.
            if (image == null) missing.set(s, Unit) else cache.set(s, image)
            return image
        }
    }

    /** Text bank indices within a message archive. */
    private class NameBanks(val msg: String, val species: Int, val moves: Int, val items: Int, val places: Int, val types: Int, val abilities: Int) {
        /**
         * Item and move text come from the bank one index before items and moves.
         */
        val itemText get() = items - 1; val moveText get() = moves - 1
    }
}
