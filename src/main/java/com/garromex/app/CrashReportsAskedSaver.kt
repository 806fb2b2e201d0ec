package com.garromex.app

/** Persist that the user was asked about crash reports. */
private class CrashReportsAskedSaver(private val activity: LibraryActivity) {
    /**
     * Only ever sets true; nothing here clears the asked flag.
     */
    suspend fun save() { activity.prefs.setCrashReportsAsked(true) }
}
