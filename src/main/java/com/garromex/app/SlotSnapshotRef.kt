/*
 * Returns the engine's state snapshot, the achievement progress kept beside a state.
 */
package com.garromex.app

internal class SlotSnapshotRef(private val receiver: EmulatorEngine) : () -> ByteArray {
  override operator fun invoke() = receiver.stateSnapshot()
}
