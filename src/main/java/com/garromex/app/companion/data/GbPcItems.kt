package com.garromex.app.companion.data

/**
 * Drives PC item deposits and withdrawals for one game build; [codeMatches]
 * tells whether the running ROM is that build.
 */
interface GbPcItems {
    /** True when the code read through [rom] (address, length) matches this build. */
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean

    /** Whether items can be deposited from bag [pocket]. */
    fun deposits(pocket: Int): Boolean

    /** Deposits [quantity] of [itemId] from bag [pocket] into the PC. */
    fun deposit(g: GameCalls, itemId: Int, quantity: Int, pocket: Int, stack: Int): PcItemResult

    /** Withdraws [quantity] of [itemId] from the PC. */
    fun withdraw(g: GameCalls, itemId: Int, quantity: Int, stack: Int): PcItemResult
}

// The item count sits at byte 0; then one [item id][qty] byte pair per
// entry, terminated by a 0xFF byte. A count above [max] or a missing
// terminator gives null.
fun gbItemPairs(raw: ByteArray, max: Int): List<Pair<Int, Int>>? {
    val count = raw[0].toInt() and 0xFF
    if (count > max) return null
    val term = 1 + count * 2
    // Count 3 puts the terminator at byte 7, so raw needs at least 8 bytes.
    if (term + 1 > raw.size || (raw[term].toInt() and 0xFF) != 0xFF) return null
    return List(count) { i ->
        val o = 1 + i * 2
        (raw[o].toInt() and 0xFF) to (raw[o + 1].toInt() and 0xFF)
    }
}

// Index in [pairs] of the [stack]-th (0-based) entry holding [itemId],
// or -1 if there are not that many.
fun gbStackIndex(pairs: List<Pair<Int, Int>>, itemId: Int, stack: Int): Int {
    var seen = 0
    pairs.forEachIndexed { i, (id, _) ->
        if (id == itemId) {
            if (seen == stack) return i
            // Only matching entries advance seen, so other items in between don't shift the stack
            // position.
            seen++
        }
    }
    return -1
}
