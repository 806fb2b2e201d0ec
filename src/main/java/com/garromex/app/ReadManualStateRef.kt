/*
 * Loads a state file through the engine; false if the load fails or times out.
 */
package com.garromex.app

import okio.Path

internal class ReadManualStateRef(private val receiver: EmulatorEngine) : (Path) -> Boolean {
  override operator fun invoke(p1: Path) = receiver.readManualState(p1)
}
