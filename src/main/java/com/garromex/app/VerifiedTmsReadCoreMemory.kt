package com.garromex.app

import com.garromex.app.companion.data.InProcessReader

/**
 * Same signature as other readers, so callers can swap them; null passes through.
 */
private class VerifiedTmsReadCoreMemory(private val receiver: InProcessReader) : (Long, Int) -> ByteArray? {
    override fun invoke(address: Long, length: Int): ByteArray? {
        return receiver.readCoreMemory(address, length)
    }
}
