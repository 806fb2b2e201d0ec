package com.garromex.app

/** Records that the ScreenScraper prompt has been asked. */
suspend fun LibraryActivity.setScreenScraperAsked() = prefs.setScreenScraperAsked(true)
