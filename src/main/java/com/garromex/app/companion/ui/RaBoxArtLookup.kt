package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

/** Run the RetroAchievements box-art lookup for [rom]. */
internal suspend fun <T> raBoxArtLookup(source: SharedCoverSource<T>, rom: T):
    SharedSteamGridDbClient.Icon? =
    source.raBoxArt(rom)
