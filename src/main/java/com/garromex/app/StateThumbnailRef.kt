/*
 * Gets the engine's current picture as PNG bytes, or null when there is none.
 */
package com.garromex.app

internal class StateThumbnailRef(private val receiver: EmulatorEngine) : () -> ByteArray? {
  override operator fun invoke() = receiver.stateThumbnail()
}
