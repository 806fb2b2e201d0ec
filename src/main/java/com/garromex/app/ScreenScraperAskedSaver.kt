package com.garromex.app

/** Persist that the user was asked about ScreenScraper. */
private class ScreenScraperAskedSaver(private val activity: LibraryActivity) {
    /**
     * Only ever sets true; nothing here resets the asked flag.
     */
    suspend fun save() { activity.prefs.setScreenScraperAsked(true) }
}
