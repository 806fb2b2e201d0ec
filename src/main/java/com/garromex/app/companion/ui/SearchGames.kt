package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient
import androidx.compose.runtime.MutableState

/** Search the source for cover-art matches by the dialog's current [query]. */
internal suspend fun <T> searchGames(source: SharedCoverSource<T>?, query: MutableState<String>):
    List<SharedSteamGridDbClient.GameHit> =
    source!!.search(query.value)
