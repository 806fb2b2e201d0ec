package com.garromex.app.cloud

import com.garromex.app.SaveFileEdits
import com.garromex.app.companion.data.save.Gen3WebSheet
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream

/**
 * 2097152 bytes is 2 MiB. A compressed sheet larger than this is marked 2:none and never uploaded.
 */
private const val MAX_GZIP_BYTES = 2097152

/**
 * Builds and uploads the gzip'd rules sheet, keyed by its SHA-256, and records
 * its hash on the game.
 */
object CloudRules {
    // Shas already uploaded this process.
    private val sent: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The gzip'd rules sheet this game's save needs, or null if it is not a GBA
     *  game, has no save format or rules, or is a retail format with its own rules. */
    fun forGame(game: LocalGame, rom: File): ByteArray? {
        if (game.platform != "gba" || !rom.isFile) return null
        // A lookup that throws counts as no sheet, so send() marks the game 2:none and does not
        // try it again.
        val format = runCatching { SaveFileEdits.formatFor(rom) }.getOrNull() ?: return null
        val rules = runCatching { SaveFileEdits.rulesFor(rom, format) }.getOrNull() ?: return null
        // A retail format whose rules are its own defaults needs no separate sheet.
        if (format.retail && rules === format.rules) return null
        return gzip(Gen3WebSheet.build(format, rules))
    }

    fun gzip(text: String): ByteArray = ByteArrayOutputStream().use { buffer ->
        GZIPOutputStream(buffer).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        buffer.toByteArray()
    }

    /** Upload the rules sheet for [game] if needed, then mark the game. */
    fun send(api: CloudApi, state: SyncState, game: LocalGame, rom: File) =
        send(api, state, game) { forGame(game, rom) }

    /**
     * Uploads the sheet from [build] unless it was already sent or stored, points
     * the game at it and marks it `2:`. A missing or oversized sheet marks the
     * game `2:none`. Games already marked `2:` are skipped.
     */
    fun send(
        api: CloudApi,
        state: SyncState,
        game: LocalGame,
        build: () -> ByteArray?,
    ) {
        // Any 2: mark stops this, including 2:none, so missing or oversized sheets are not
        // rebuilt.
        if (state.get(game.gameKey).rules?.startsWith("2:") == true) return
        val gz = build()
        if (gz == null || gz.size > MAX_GZIP_BYTES) {
            state.update(game.gameKey) { it.copy(rules = "2:none") }
            return
        }
        val sha = SpriteSheet.sha256(gz)
        // Sheets are keyed by content hash, so games with identical sheets share one upload.
        if (sha !in sent && !api.hasRules(sha)) {
            api.uploadRules(sha, gz)
            // The hash is recorded only after the upload returns. If it throws, a later call tries
            // again.
            sent += sha
        }
        // The server is pointed at the sheet before local state is marked. If this fails, the game
        // stays unmarked and is retried.
        api.setGameRules(game.gameKey, sha)
        state.update(game.gameKey) { it.copy(rules = "2:$sha") }
    }
}
