/*
 * Forwards each invocation's file to the activity's backupLabel, returning that string.
 */
package com.garromex.app

import java.io.File

private class BackupLabelAction(private val receiver: LibraryActivity) {
    operator fun invoke(file: File): String = receiver.backupLabel(file)
}
