package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

/** Resolve the art search result for [rom]. */
internal suspend fun <T> gameForLookup(source: SharedCoverSource<T>, rom: T):
    SharedSteamGridDbClient.GameHit? =
    source.gameFor(rom)
