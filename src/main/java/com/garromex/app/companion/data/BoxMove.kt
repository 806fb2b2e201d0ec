package com.garromex.app.companion.data

/** Party and box mon reads through the game's own data calls. */
internal class BoxMove(
    val fields: FieldItemFns,
    val p: PartyItemFns,
    val fns: BoxSwapFns,
    val g: GameCalls,
) {
    /**
     * Four bytes read little-endian into an unsigned value.
     */
    fun u32(addr: Long): Long =
        g.read(addr, 4).foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xFF) shl (8 * i)) }
    /**
     * Party records are 100 bytes apart.
     */
    fun partyMon(i: Int) = p.party + i * 100L
    /**
     * A negative result means the call didn't return; check then throws.
     */
    fun mon(i: Int, field: Int): Long =
        g.call(p.getMonData, partyMon(i).toInt(), field).also { check(it >= 0) { "GetMonData didn't return" } }
    fun boxed(addr: Long, field: Int): Long =
        g.call(fns.getBoxMonData, addr.toInt(), field).also { check(it >= 0) { "GetBoxMonData didn't return" } }

    /**
     * Capped at 6 so a bad count byte can't index past the party.
     */
    val count get() = (g.read(p.partyCount, 1)[0].toInt() and 0xFF).let { if (it > 6) 6 else it }

    /** The box slot's address; null if the storage pointer isn't in main RAM. */
    fun boxMon(box: Int, slot: Int): Long? {
        // With static storage the pointer is the storage itself, else it holds the storage
        // address.
        val bs = if (fns.staticStorage) fns.storagePtr else u32(fns.storagePtr)
        if (bs !in 0x2000000L until 0x2040000L) return null
        // 4 bytes before the boxes, 30 slots of 80 bytes each: box 1, slot 2 is at +2564.
        return bs + 4 + (box * 30 + slot).toLong() * 80
    }

    /**
     * Field 12 is compared against the mail set.
     */
    fun holdsMail(i: Int) = p.mail.contains(mon(i, 12).toInt())

    /** Whether a party mon other than [without] is a non-egg with HP left. */
    fun fighterLeft(without: Int): Boolean = (0 until count).any { i ->
        i != without && mon(i, 11) != 0L && mon(i, 45) == 0L &&
            g.read(partyMon(i) + 86, 2).let { h -> (h[0].toInt() and 0xFF) or ((h[1].toInt() and 0xFF) shl 8) } > 0
    }

}
