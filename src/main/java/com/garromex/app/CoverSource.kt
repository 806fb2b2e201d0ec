package com.garromex.app

import java.io.File

/**
 * Everything the cover picker needs from its data source, abstracted so
 * CoverPicker itself is source-agnostic.
 */
interface CoverSource {
    val steamGridDb: Boolean

    fun gameFor(rom: File): SteamGridDbClient.GameHit?

    fun search(term: String): List<SteamGridDbClient.GameHit>

    fun icons(gameId: Int): List<SteamGridDbClient.Icon>

    /**
     * A null result passes through the adapter to the shared picker unchanged, never replaced.
     */
    fun thumbBytes(url: String): ByteArray?

    fun raBoxArt(rom: File): SteamGridDbClient.Icon?

    /** Box art via ScreenScraper; null unless a source provides it. */
    fun screenScraperBoxArt(rom: File): SteamGridDbClient.Icon? = null
}
