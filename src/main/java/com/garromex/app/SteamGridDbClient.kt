package com.garromex.app

/**
 * The Android side's SteamGridDB types; the requests themselves go through
 * [SharedSteamGridDbClient], whose types these mirror field for field.
 */
object SteamGridDbClient {
    data class GameHit(val id: Int, val name: String)

    data class Icon(
        val id: Int,
        val url: String,
        val thumb: String,
        val authorSteam64: String?,
        val authorName: String?,
    )
}
