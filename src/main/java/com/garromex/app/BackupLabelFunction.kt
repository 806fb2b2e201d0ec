package com.garromex.app

import java.io.File

/** Gives the display label of a backup file. */
private class BackupLabelFunction(private val activity: LibraryActivity) : (File) -> String {
  /**
   * Lets the label lookup be passed as a plain (File) -> String.
   */
  override fun invoke(file: File): String = activity.backupLabel(file)
}
