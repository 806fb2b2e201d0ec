package com.garromex.app

import com.garromex.app.companion.LibraryCoordinator

/** Toggles the library's grid view. */
private class ToggleGridFunction(private val coordinator: LibraryCoordinator) : () -> Unit {
  /**
   * Forwards every call to the coordinator; no state is kept here.
   */
  override fun invoke() {
    coordinator.toggleGrid()
  }
}
