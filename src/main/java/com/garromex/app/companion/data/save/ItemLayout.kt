package com.garromex.app.companion.data.save

/**
 * The byte layout of a save's item bag: entry size, where the pocket lists start, which list
 * index maps to which pocket, and the id and name fields.
 */
class ItemLayout(
    val size: Int,
    /** Offset of the first bag list. */
    val pocketOff: Int,
    /** Bag list index to pocket. */
    val pockets: Map<Int, BagPocket>,
    /** Offset of the item id field, -1 where there is none. */
    val idOff: Int = 14,
    /** Length of the name field. */
    val nameLength: Int = 14,
) {
    companion object {
        /**
         * VANILLA keeps only pockets with id 5 or less and keys each by its own id, so the bag
         * list index equals the pocket id. Entries are 44 bytes, lists start at offset 26, and the
         * id and name fields take their defaults.
         */
        val VANILLA = ItemLayout(44, 26, BagPocket.entries.filter { it.id <= 5 }.associateBy { it.id })

        /** FR/LG pocket order: Key Items second, TM/HM fourth, Berries fifth. */
        val FIRERED = ItemLayout(44, 26, mapOf(
            1 to BagPocket.ITEMS, 2 to BagPocket.KEY, 3 to BagPocket.BALLS,
            4 to BagPocket.TMHM, 5 to BagPocket.BERRIES,
        ))
        /** FR/LG pocket order without an item id field. */
        val FIRERED_NO_ID = ItemLayout(44, 26, FIRERED.pockets, idOff = -1)
        /** Six pockets including Medicine, no item id field, longer name field. */
        val RECHARGED = ItemLayout(48, 30, mapOf(
            1 to BagPocket.ITEMS, 2 to BagPocket.MEDICINE, 3 to BagPocket.BALLS,
            4 to BagPocket.TMHM, 5 to BagPocket.BERRIES, 6 to BagPocket.KEY,
        ), idOff = -1, nameLength = 18)
    }
}
