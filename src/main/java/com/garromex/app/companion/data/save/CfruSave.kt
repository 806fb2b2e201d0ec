package com.garromex.app.companion.data.save

/**
 * CFRU save layout: converts between the real regions (PC records packed into storage,
 * extra, SB1 and SB2) and a virtual layout that holds all 25 boxes of 30 slots.
 */
object CfruSave {
    const val RECORD = 58
    const val BOXES = 25
    const val SB2 = 3876

    const val SB1 = 15720
    const val PARASITE = 3780
    const val EXTRA = 8160
    const val STORAGE = 33744
    private const val SLOTS = 30
    // Box names (25 × 9 bytes) and wallpapers (25 bytes) follow the virtual records.
    val VIRTUAL_STORAGE = Gen3SaveData.boxNamesOff(BOXES) + 250
    const val VIRTUAL_SB1 = 27660 // EXTRA_AT + EXTRA
    /**
     * In the joined sb1 the parasite follows SB1 and extra follows the parasite: 15720 + 3780 =
     * 19500.
     */
    const val PARASITE_AT = 15720
    const val EXTRA_AT = 19500
    const val EXTRA_SECTOR = 30
    const val CHUNK = 4080

    /** In each triple the second and third values add up to [CHUNK]. */
    val TAILS = listOf(Triple(0, 3876, 204), Triple(4, 3480, 600), Triple(13, 1104, 2976))

    private enum class Region {
        STORAGE,
        EXTRA,
        SB1,
        SB2,
    }

    class Real(val sb2: ByteArray, val sb1: ByteArray, val storage: ByteArray, val parasite: ByteArray, val extra: ByteArray)

    class Virtual(val sb2: ByteArray, val sb1: ByteArray, val storage: ByteArray)

    /** In lite mode `sb1` only gains the parasite bytes; otherwise every record is moved
     * into the uniform virtual storage. */
    fun toVirtual(r: Real, rules: Gen3Rules, lite: Boolean): Virtual = if (lite) Virtual(r.sb2.copyOf(), r.sb1 + r.parasite, r.storage.copyOf()) else toVirtual(r, rules)

    /**
     * Lite mode splits sb1 back at PARASITE_AT and EXTRA_AT. Extra comes back empty and old is not
     * read.
     */
    fun toReal(v: Virtual, old: Real, rules: Gen3Rules, lite: Boolean): Real = if (lite) Real(v.sb2.copyOf(), v.sb1.copyOfRange(0, 15720), v.storage.copyOf(), v.sb1.copyOfRange(15720, 19500), ByteArray(0)) else toReal(v, old, rules)

    /** Expands every real record into virtual storage; `sb1` becomes sb1‖parasite‖extra. */
    fun toVirtual(r: Real, rules: Gen3Rules): Virtual {
        val storage = ByteArray(VIRTUAL_STORAGE)
        /**
         * The first 4 bytes of storage come before box 0's records and are copied unchanged.
         */
        r.storage.copyInto(storage, 0, 0, 4)
        for (box in 0 until BOXES) for (slot in 0 until SLOTS) {
            val place = recordPlace(box, slot)
            val compressed = Gen3BoxMon.fromCompressed(r.region(place), place.off, rules)
            compressed.copyInto(storage, Gen3SaveData.recordOff(BoxSlot(box, slot)))
            r.storage.copyInto(storage, Gen3SaveData.boxNamesOff(BOXES) + box * 9, nameOff(box), nameOff(box) + 9)
            storage[Gen3SaveData.boxNamesOff(BOXES) + 225 + box] = r.storage[wallpaperOff(box)]
        }
        val sb2 = r.sb2.copyOf()
        val sb1 = r.sb1 + r.parasite + r.extra
        // Boxes 19..24 now live in virtual storage, so their real copies are cleared.
        for (box in 19 until 25) {
            // Slot 0's place is the start of the box, because a box's 30 slots are contiguous.
            val place = recordPlace(box, 0)
            when (place.region) {
                Region.STORAGE -> {}
                // sb1 is now sb1‖parasite‖extra, so an extra offset is shifted by EXTRA_AT.
                // EXTRA_SECTOR * RECORD covers one box: 30 × 58 = 1740 bytes.
                Region.EXTRA -> sb1.fill(0, place.off + EXTRA_AT, place.off + EXTRA_AT + EXTRA_SECTOR * RECORD)
                Region.SB1 -> sb1.fill(0, place.off, place.off + EXTRA_SECTOR * RECORD)
                Region.SB2 -> sb2.fill(0, place.off, place.off + EXTRA_SECTOR * RECORD)
            }
        }
        return Virtual(sb2, sb1, storage)
    }

    /** Compresses every virtual record back into its real slot; the rest of storage is
     * taken from [old]. */
    fun toReal(v: Virtual, old: Real, rules: Gen3Rules): Real {
        val sb2 = v.sb2.copyOf()
        val sb1 = v.sb1.copyOfRange(0, 15720)
        val parasite = v.sb1.copyOfRange(15720, 19500)
        val extra = v.sb1.copyOfRange(19500, 27660)
        // Starting from old keeps every storage byte outside the header, records, names and
        // wallpapers as it was.
        val storage = old.storage.copyOf()
        v.storage.copyInto(storage, 0, 0, 4)
        for (box in 0 until BOXES) for (slot in 0 until SLOTS) {
            val place = recordPlace(box, slot)
            val virtualOff = Gen3SaveData.recordOff(BoxSlot(box, slot))
            // A virtual slot is 80 bytes and a real one is RECORD (58) bytes.
            val compressed = Gen3BoxMon.toCompressed(v.storage.copyOfRange(virtualOff, virtualOff + 80), rules)
            // This wrapper shares the arrays above, so the record lands in the arrays returned
            // below.
            compressed.copyInto(Real(sb2, sb1, storage, parasite, extra).region(place), place.off)
            v.storage.copyInto(storage, nameOff(box), Gen3SaveData.boxNamesOff(BOXES) + box * 9, Gen3SaveData.boxNamesOff(BOXES) + box * 9 + 9)
            storage[wallpaperOff(box)] = v.storage[Gen3SaveData.boxNamesOff(BOXES) + 225 + box]
        }
        return Real(sb2, sb1, storage, parasite, extra)
    }

    private class Place(val region: Region, val off: Int)

    private fun Real.region(p: Place): ByteArray = when (p.region) {
        Region.STORAGE -> storage
        Region.EXTRA -> extra
        Region.SB1 -> sb1
        Region.SB2 -> sb2
    }

    // Boxes 0..18 sit in storage, 19..21 in extra, 22..23 in SB1 and 24 in SB2.
    private fun recordPlace(box: Int, slot: Int): Place =
        if (box < 19) Place(Region.STORAGE, 0x04 + (box * SLOTS + slot) * RECORD)
        else if (box < 22) Place(Region.EXTRA, 2828 + ((box - 19) * 30 + slot) * RECORD)
        else if (box < 24) Place(Region.SB1, 7944 + ((box - 22) * 30 + slot) * RECORD)
        else Place(Region.SB2, slot * RECORD + 176)

    // Names of boxes 14 and up are stored below box 0's, counting down.
    private fun nameOff(box: Int) = if (box < 14) box * 9 + 177 + 33427 else 33604 - (box - 13) * 9

    /**
     * Box 13's wallpaper is at 33743, the last byte of STORAGE. Box 14's is at 33064, just after
     * box 18's last record (4 + 570 × 58).
     */
    private fun wallpaperOff(box: Int) = if (box < 14) 33730 + box else box + 33050
}
