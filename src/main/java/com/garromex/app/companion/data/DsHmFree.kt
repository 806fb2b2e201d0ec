package com.garromex.app.companion.data

/**
 * No listed pair has a null revision, so a null revision is never proved.
 */
object DsHmFree {
    /** Gen4 game codes with their revisions. */
    val GEN4_BUILDS: Set<Pair<String, Int?>> = setOf(
        "CPUE" to 0, "CPUE" to 10,
        "CPUF" to 0,
        "CPUS" to 0,
        "IPKE" to 10, "IPKD" to 0,
        "IPKF" to 0,
        "IPKI" to 0,
        "IPKS" to 0, "IPKJ" to 0, "IPKK" to 0,
        "IPGE" to 10, "IPGD" to 0, "IPGF" to 0, "IPGI" to 0, "IPGS" to 0, "IPGJ" to 0, "IPGK" to 0,
    )

    /** Every (game code, revision) pair accepted by [proved]. */
    val CARTS: Set<Pair<String, Int?>> = setOf(
        "CPUE" to 1,
        "IPKE" to 0, "IPGE" to 0,
        "IRBO" to 0, "IRAO" to 0, "IREO" to 0, "IRDO" to 0,
    ) + GEN4_BUILDS

    // First Gen5 HM item id and the number of HMs.
    private const val GEN5_HM01 = 420
    /**
     * Items 420 to 425 map to bits 0 to 5, e.g. item 422 sets 4; GEN5_MOVES must keep one move per
     * bit.
     */
    private const val GEN5_HM_COUNT = 6

    // Move id per HM; the index is the HM's bit in the owned mask.
    private val GEN5_MOVES = intArrayOf(15, 19, 57, 70, 127, 291)

    /** Whether the cart with this code and revision is in [CARTS]. */
    fun proved(code: String, revision: Int?) = (code to revision) in CARTS

    /** Mask with one bit per owned HM item (ids 420+); all bits set when not Gen5. */
    fun ownedMask(gen5: Boolean, itemIds: Iterable<Int>): Int =
        if (!gen5) -1
        else itemIds.fold(0) { m, it ->
            if (it in GEN5_HM01..<GEN5_HM01 + GEN5_HM_COUNT) m or (1 shl (it - GEN5_HM01)) else m
        }

    /** True for moves that are not HM moves, or whose HM bit is set in the mask. */
    fun owns(mask: Int, move: Int): Boolean =
        GEN5_MOVES.indexOf(move).let { it < 0 || mask and (1 shl it) != 0 }

    /**
     * Same value ownedMask returns outside Gen5: every bit set, so owns is true for every move.
     */
    const val ALL = -1
}
