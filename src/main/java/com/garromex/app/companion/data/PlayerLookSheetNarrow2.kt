/*
 * Wraps a PlayerLook so its narrow method can be passed as a ByteArray function.
 */
package com.garromex.app.companion.data

internal class PlayerLookSheetNarrow2(private val receiver: PlayerLook) : (ByteArray) -> ByteArray {
  override fun invoke(p1: ByteArray): ByteArray = receiver.narrow(p1)
}
