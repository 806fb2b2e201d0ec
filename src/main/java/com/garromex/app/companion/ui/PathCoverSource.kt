/*
 * Answers cover-art queries for ROMs addressed by okio paths, delegating to the shared SteamGridDB
 * and box-art helpers. Each lookup needs its own key: a null or blank apiKey makes SteamGridDB
 * calls return null or an empty list, and a null or blank raKey makes raBoxArt return null.
 */
package com.garromex.app.companion.ui

import com.garromex.app.SharedRaBoxArt
import com.garromex.app.SharedSteamGridDbClient
import com.garromex.app.SharedSteamGridDbClient.GameHit
import com.garromex.app.SharedSteamGridDbClient.Icon
import com.garromex.app.SharedSteamGridDbGames
import com.garromex.app.companion.data.readBytes
import okio.Path
import okio.Path.Companion.toPath

class PathCoverSource(
    private val apiKey: String?,
    private val raKey: String?,
) : SharedCoverSource<Path> {
    override val steamGridDb: Boolean get() = !apiKey.isNullOrBlank()
    override fun gameFor(rom: Path): GameHit? = if (steamGridDb) {
        SharedSteamGridDbGames.forPath(rom)?.let { GameHit(it.id, it.displayName) }
    } else null
    override fun search(term: String): List<GameHit> = apiKey?.takeIf { it.isNotBlank() }
        ?.let { SharedSteamGridDbClient.searchGames(it, term) } ?: emptyList()
    override fun icons(gameId: Int): List<Icon> = apiKey?.takeIf { it.isNotBlank() }
        ?.let { SharedSteamGridDbClient.listIcons(it, gameId) } ?: emptyList()
    /**
     * Strings starting with a slash are read as local files, with read failures yielding null;
     * everything else goes to the client's fetchBytes.
     */
    override fun thumbBytes(url: String): ByteArray? =
        if (url.startsWith("/")) runCatching { readBytes(url.toPath()) }.getOrNull()
        else SharedSteamGridDbClient.fetchBytes(url)
    override fun raBoxArt(rom: Path): Icon? =
        raKey?.takeIf { it.isNotBlank() }
            ?.let { SharedRaBoxArt.boxArtUrl(rom, it)?.sharedRaBoxArtIcon() }
}
