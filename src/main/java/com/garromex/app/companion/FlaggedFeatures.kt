package com.garromex.app.companion

/** Runtime feature flags. */
internal object FlaggedFeatures {
  /**
   * These are volatile so a flip made on one thread is seen by readers on others.
   */
  @Volatile var settingsPlus = false
  @Volatile var modernLook = false
  @Volatile var gameSettings = false
  @Volatile var homeTab = false
  @Volatile var shinyHunt = false
  @Volatile var spoilerFree = false

  /** MissionLogs.enabled reads and flips this one. */
  @Volatile var missions = false
}
