package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

/** List the cover icons for the resolved game [g]. */
internal suspend fun <T> iconsForGame(
    source: SharedCoverSource<T>?,
    g: SharedSteamGridDbClient.GameHit,
): List<SharedSteamGridDbClient.Icon> =
    source!!.icons(g.id)
