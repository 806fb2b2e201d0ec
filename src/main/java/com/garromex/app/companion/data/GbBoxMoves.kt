/*
 * Declares the box operations a backend supplies: ROM code matching, deposit, withdraw, box
 * changes and swaps, each run against GameCalls and returning a result value.
 */
package com.garromex.app.companion.data

interface GbBoxMoves {
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean
    // Backends without a cross-box move report no match by default.
    fun moveMatches(rom: (Long, Int) -> ByteArray): Boolean = false
    fun deposit(g: GameCalls, partySlot: Int, key: Long): BoxSwapResult
    fun withdraw(g: GameCalls, slot: Int, key: Long): BoxSwapResult
    fun changeBox(g: GameCalls, to: Int): BoxChangeResult
    fun swap(g: GameCalls, slot: Int, boxKey: Long, partySlot: Int, partyKey: Long): BoxSwapResult
    /**
     * The default returns FAILED without using g or its arguments.
     */
    fun moveBetweenBoxes(g: GameCalls, from: Int, slot: Int, key: Long, to: Int): BoxMoveResult =
        BoxMoveResult.FAILED
}
