package com.garromex.app.cloud

import java.io.File
import java.io.UnsupportedEncodingException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

/**
 * Uploads a game's sprite sheet once, by content hash, and points the game
 * at it. The outcome is recorded in the sync state as `"2:<hash>"`, or
 * `"2:none"` when no sheet could be built; a game already marked is skipped.
 */
object CloudArt {

    /** Hashes this process already sent -- an in-session shortcut over
     *  hasArt. */
    private val sent = ConcurrentHashMap.newKeySet<String>()

    /** Builds the sheet from the game's ROM. */
    @Throws(CloudException::class, UnsupportedEncodingException::class, JSONException::class)
    fun send(api: CloudApi, state: SyncState, game: LocalGame, rom: File) =
        send(api, state, game) { SpriteSheet.forGame(game, rom) }

    /** [build] runs only when the game is not marked yet. */
    @Throws(CloudException::class, UnsupportedEncodingException::class, JSONException::class)
    fun send(api: CloudApi, state: SyncState, game: LocalGame, build: () -> SpriteSheet?) {
        val pinned = state.get(game.gameKey).art
        // Any "2:" mark, "2:none" included, stops here, so a game with no sheet is not rebuilt
        // while the mark stands.
        if (pinned != null && pinned.startsWith("2:")) return
        val sheet = build()
        if (sheet == null) {
            state.update(game.gameKey) { it.copy(art = "2:none") }
            return
        }
        // `sent` skips the network check for hashes uploaded this process, and is filled only
        // after uploadArt returns.
        if (sheet.sha256 !in sent && !api.hasArt(sheet.sha256)) {
            api.uploadArt(sheet.sha256, sheet.png)
            sent.add(sheet.sha256)
        }
        api.setGameArt(
            game.gameKey,
            GameArt(sheet.sha256, cols = sheet.cols, cell = sheet.cell,
                    count = sheet.count, egg = sheet.egg),
        )
        // Marked last, so a failed upload or setGameArt leaves the game unmarked for another try.
        state.update(game.gameKey) { it.copy(art = "2:${sheet.sha256}") }
    }
}
