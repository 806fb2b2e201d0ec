package com.garromex.app.companion.data

/**
 * How the injector runs a game-side routine and reads or writes game memory.
 * Each consumer supplies its own implementation.
 */
interface GameCalls {
    /** Runs a function in the game, returning r0. */
    fun call(fn: Long, a0: Int = 0, a1: Int = 0, a2: Int = 0, a3: Int = 0): Long
    /** As [call], with two more args. Defaults to -1 (unavailable). */
    fun call6(fn: Long, a0: Int = 0, a1: Int = 0, a2: Int = 0, a3: Int = 0,
              a4: Int = 0, a5: Int = 0): Long = -1L
    /** Runs a function inside the game at [at] with the given registers.
     * Defaults to not supported (false). */
    fun gbCallAt(at: Int, fn: Int, a: Int, b: Int, hl: Int): Boolean = false
    /** Copies bytes out of the game's RAM by absolute address. */
    fun read(addr: Long, len: Int): ByteArray
    /** Copies bytes in at an absolute RAM address. */
    fun write(addr: Long, bytes: ByteArray): Boolean
    /** Reads `len` bytes of ROM at `off`, or null when ROM cannot be reached. */
    fun rom(off: Long, len: Int): ByteArray? = null
}
