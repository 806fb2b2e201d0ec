/*
 * Wraps a PlayerLook so that narrow can be used as a ByteArray function value.
 */
package com.garromex.app.companion.data

internal class PlayerLookSheetNarrow4(private val receiver: PlayerLook) : (ByteArray) -> ByteArray {
  override fun invoke(p1: ByteArray): ByteArray = receiver.narrow(p1)
}
