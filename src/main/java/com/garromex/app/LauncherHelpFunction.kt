package com.garromex.app

import com.garromex.app.companion.LibraryCoordinator

/** Asks the library coordinator to show help. */
private class LauncherHelpFunction(private val coordinator: LibraryCoordinator) : () -> Unit {
  /**
   * Holds only the coordinator, not the activity; forwards every call.
   */
  override fun invoke() {
    coordinator.help()
  }
}
