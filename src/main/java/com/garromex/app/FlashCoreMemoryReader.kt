/*
 * Passes its Long and Int straight to the reader's readCoreMemory, returning bytes or null.
 */
package com.garromex.app

import com.garromex.app.companion.data.InProcessReader

internal class FlashCoreMemoryReader(private val receiver: InProcessReader): (Long, Int) -> ByteArray? {
    override operator fun invoke(p1: Long, p2: Int): ByteArray? = receiver.readCoreMemory(p1, p2)
}
