package com.garromex.app

import com.garromex.app.companion.data.GameCalls

private class UseDsKeyItemRead(private val receiver: GameCalls) : (Long, Int) -> ByteArray? {
    /**
     * Address and length pass through unchanged; a null read reaches the caller.
     */
    override fun invoke(address: Long, length: Int): ByteArray? {
        return receiver.read(address, length)
    }
}
