/*
 * Gets the engine's achievement progress snapshot, or empty bytes if the emulator thread times
 * out.
 */
package com.garromex.app

internal class ResumeSnapshotRef(private val receiver: EmulatorEngine) : () -> ByteArray {
  override operator fun invoke() = receiver.stateSnapshot()
}
