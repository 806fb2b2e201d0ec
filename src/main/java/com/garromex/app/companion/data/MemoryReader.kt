package com.garromex.app.companion.data

/**
 * Reads raw bytes from the emulator core's address space.
 */
interface MemoryReader {
    /**
     * Callers index the result as size bytes counted from addr.
     */
    fun readCoreMemory(addr: Long, size: Int): ByteArray
}
