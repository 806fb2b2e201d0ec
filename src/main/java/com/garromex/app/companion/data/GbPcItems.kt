package com.garromex.app.companion.data

/**
 * Drives PC item deposits and withdrawals for one game build; [codeMatches]
 * tells whether the running ROM is that build.
 */
interface GbPcItems {
    /** True when the code read through [rom] (address, length) matches this build. */
    fun codeMatches(rom: (Long, Int) -> ByteArray): Boolean

    /** Whether items can be deposited from bag [pocket]. */
    fun deposits(pocket: Int): Boolean

    /** Deposits [quantity] of [itemId] from bag [pocket] into the PC. */
    fun deposit(g: GameCalls, itemId: Int, quantity: Int, pocket: Int, stack: Int): PcItemResult

    /** Withdraws [quantity] of [itemId] from the PC. */
    fun withdraw(g: GameCalls, itemId: Int, quantity: Int, stack: Int): PcItemResult
}
