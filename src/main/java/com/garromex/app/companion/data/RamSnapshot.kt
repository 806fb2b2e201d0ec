package com.garromex.app.companion.data

/**
 * Memory reader over RAM regions read into [Buffers]; addresses outside
 * them are read live through [InProcessReader].
 */
class RamSnapshot private constructor(
    private val regions: List<Pair<Long, ByteArray>>,
) : MemoryReader {
    override fun readCoreMemory(
        addr: Long,
        size: Int,
    ): ByteArray {
        // The first region that wholly holds the range answers the read.
        for ((base, buf) in regions) {
            val off = addr - base
            // A range that runs past a region's end is read live instead.
            if (off < 0 || off + size > buf.size) continue
            val i = off.toInt()
            // Returns a copy, so callers never alias the shared buffer.
            return buf.copyOfRange(i, i + size)
        }
        return InProcessReader.readCoreMemory(addr, size)
    }

    /**
     * Buffers reused across captures; a snapshot reads them directly, so
     * the next capture into the same buffers changes it.
     */
    class Buffers(
        val nds: Boolean,
    ) {
        // NDS: 4 MB main RAM. Otherwise: 256 KB EWRAM and 32 KB IWRAM.
        val regions: List<Pair<Long, ByteArray>> =
            if (nds) {
                listOf(0x02000000L to ByteArray(0x400000))
            } else {
                listOf(
                    0x02000000L to ByteArray(0x40000),
                    0x03000000L to ByteArray(0x8000),
                )
            }
    }

    companion object {
        /** Null if any region can't be read. */
        fun capture(buffers: Buffers): RamSnapshot? {
            // Buffers filled before a failed read stay overwritten, which also changes earlier
            // snapshots.
            for ((addr, buf) in buffers.regions) if (!EmulatorCore.current.readInto(addr, buf)) return null
            return RamSnapshot(buffers.regions) // the snapshot IS the reused buffers
        }
    }
}
