package com.garromex.app

import com.garromex.app.companion.data.InProcessReader

/**
 * Address and length pass through unchanged; null results reach the caller.
 */
private class VerifiedTradeEvolutionsReadCoreMemory(private val receiver: InProcessReader) : (Long, Int) -> ByteArray? {
    override fun invoke(address: Long, length: Int): ByteArray? {
        return receiver.readCoreMemory(address, length)
    }
}
