package com.garromex.app.companion.ui

import com.garromex.app.SharedSteamGridDbClient

/**
 * Binding contract that the shared cover-art dialogs route through to reach the
 * cover-art lookups. [T] is the slice's ROM value.
 */
interface SharedCoverSource<T> {
    /** Whether SteamGridDB lookups are enabled. */
    val steamGridDb: Boolean

    /** The SteamGridDB match for [rom], or null. */
    fun gameFor(rom: T): SharedSteamGridDbClient.GameHit?

    /** Every cover icon offered for the game [gameId]. */
    fun icons(gameId: Int): List<SharedSteamGridDbClient.Icon>

    /** The RetroAchievements box art for [rom], or null. */
    fun raBoxArt(rom: T): SharedSteamGridDbClient.Icon?

    /** The ScreenScraper box art for [rom], or null. */
    fun screenScraperBoxArt(rom: T): SharedSteamGridDbClient.Icon? = null

    /** Resolve the art search results for the free-text [term] the user entered. */
    fun search(term: String): List<SharedSteamGridDbClient.GameHit>

    /** The raw bytes for the remote thumbnail at [url], or null. */
    fun thumbBytes(url: String): ByteArray?
}
