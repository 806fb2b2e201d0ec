package com.garromex.app.companion.data

/**
 * Reads the running game's memory live from [EmulatorCore.current]. A read the core cannot serve
 * throws [TelemetryDecodeException].
 */
object InProcessReader : MemoryReader {
    override fun readCoreMemory(addr: Long, size: Int): ByteArray =
        EmulatorCore.current.readBytes(addr, size)?.takeIf { it.size >= size }
            ?: throw TelemetryDecodeException("no memory at 0x${addr.toString(16)} ($size bytes)")
}
