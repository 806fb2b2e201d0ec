/*
 * Gives the save positions for the two Gen 5 layouts. Each constant carries its own offsets and
 * lengths, and the companion holds positions shared by both. editedBlocks combines them into
 * (offset, length, block index) triples.
 */
package com.garromex.app.companion.data.save

/**
 * Gen 5 save layouts: Black/White vs Black 2/White 2. Offsets, lengths
 * and the footer position differ between the two.
 */
enum class Gen5Layout(
    val label: String, val size: Int,
    val dex: Int, val dexLen: Int, val dexIndex: Int,
    val checksums: Int, val checksumsLen: Int,
    val formLen: Int, val dexLanguages: Int, val dexSpinda: Int,
    val itemsLen: Int, val trainerLen: Int,
    val money: Int, val moneyLen: Int, val regionalMember: Int,
) {
    BW("Black / White",
        size = 147456, dex = 136704, dexLen = 1236, dexIndex = 55,
        checksums = 147200, checksumsLen = 140, formLen = 9, dexLanguages = 800,
        dexSpinda = 1232, itemsLen = 2496, trainerLen = 104,
        money = 135680, moneyLen = 236, regionalMember = 668),
    B2W2("Black 2 / White 2",
        size = 155648, dex = 136192, dexLen = 1244, dexIndex = 54,
        checksums = 155392, checksumsLen = 148, formLen = 11, dexLanguages = 808,
        dexSpinda = 1240, itemsLen = 2540, trainerLen = 176,
        money = 135424, moneyLen = 240, regionalMember = 709);

    /**
     * Sits just past the checksum table; for BW this is 147200 + 140 + 14 = 147354.
     */
    val checksumsCrc: Int get() = checksums + checksumsLen + 14
    /**
     * Six bytes before checksumsCrc, e.g. 147348 for BW.
     */
    val footerMagic: Int get() = checksums + checksumsLen + 8

    companion object {
        const val FILE_SIZE = 0x80000
        const val MAGIC = 822424871L
        const val DEX_MAGIC = 3203386110L
        const val PARTY = 0x18E00; const val PARTY_LEN = 1332
        const val FIRST_BOX = 0x400; const val BOX_STRIDE = 4096
        const val BOX_LEN = 0xFF0; const val BOXES = 24; const val BOX_SLOTS = 30
        const val BOX_NAMES = 0; const val BOX_NAMES_LEN = 992
        const val ITEMS = 0x18400
        const val TRAINER = 0x19400
    }

    /** edited block ranges as (offset, length, block index), in save order */
    val editedBlocks: List<Triple<Int, Int, Int>>
        get() = buildList {
            add(Triple(BOX_NAMES, BOX_NAMES_LEN, 0))
            // Box i takes block index i + 1 at 0x400 + i × 4096, so box 23 starts at 95232;
            // BOX_LEN (4080) leaves the last 16 bytes of each stride out of the range.
            for (i in 0 until BOXES) add(Triple(FIRST_BOX + i * BOX_STRIDE, BOX_LEN, i + 1))
            add(Triple(ITEMS, itemsLen, 25))
            add(Triple(PARTY, PARTY_LEN, 26))
            add(Triple(TRAINER, trainerLen, 27))
            add(Triple(money, moneyLen, 52))
            // The only entry whose block index depends on the layout: 55 for BW, 54 for B2W2.
            add(Triple(dex, dexLen, dexIndex))
        }
}
