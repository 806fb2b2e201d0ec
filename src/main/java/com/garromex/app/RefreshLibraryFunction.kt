package com.garromex.app

/** Refreshes the ROM library. */
private class RefreshLibraryFunction(private val activity: LibraryActivity) : () -> Unit {
  /**
   * Usable wherever a no-argument callback is expected; every call refreshes.
   */
  override fun invoke() {
    activity.refreshLibrary()
  }
}
