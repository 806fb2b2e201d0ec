/*
 * Writes a core state file through the engine; false on failure or a five-second timeout.
 */
package com.garromex.app

import okio.Path

internal class SaveStateWriteRef(private val receiver: EmulatorEngine) : (Path) -> Boolean {
  override operator fun invoke(p1: Path) = receiver.writeCoreState(p1)
}
