package com.garromex.app

/** The SteamGridDB games covers are fetched for. */
object SharedSteamGridDbGames {
    /** A SteamGridDB game: its id there and the name shown for it. */
    data class Game(val id: Int, val displayName: String)
}
