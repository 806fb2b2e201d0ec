/*
 * Saves the core state to a path via the engine, between frames while it runs.
 */
package com.garromex.app

import okio.Path

internal class SlotWriteStateRef(private val receiver: EmulatorEngine) : (Path) -> Boolean {
  override operator fun invoke(p1: Path) = receiver.writeCoreState(p1)
}
