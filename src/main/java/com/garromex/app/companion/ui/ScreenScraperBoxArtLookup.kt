package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

/** Run the optional ScreenScraper box-art lookup for [rom]. */
internal suspend fun <T> screenScraperBoxArtLookup(source: SharedCoverSource<T>, rom: T):
    SharedSteamGridDbClient.Icon? =
    source.screenScraperBoxArt(rom)
