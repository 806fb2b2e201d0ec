package com.garromex.app.cloud

import android.content.Context
import com.garromex.app.AppStorage
import com.garromex.app.Prefs
import com.garromex.app.romCoverManual
import com.garromex.app.romCoverSource
import java.io.File
import java.io.UnsupportedEncodingException
import org.json.JSONException

// Device-to-cloud cover sync. Uploads a game's local cover once per file
// version: the size:mtime fingerprint plus the upload result is kept in
// SyncState's cover field ("<sig>none", "<sig>sent:<sha>" or "<sig><sha>").
// Covers are content-addressed by their SHA-256, so identical art dedupes.
object CloudCovers {

    // Cover sources the server accepts; anything else attributes to "own".
    val SOURCES = listOf("screenscraper", "retroachievements", "steamgriddb", "own")
    private const val CHECK_WAIT_MS = 12_000L
    private const val CHECK_POLL_MS = 1_500L
    private const val SENT = "sent:"

    fun coverFile(context: Context, rom: java.io.File): java.io.File =
        java.io.File(java.io.File(AppStorage.root(context), "covers"), rom.name + ".png")

    // Manually chosen covers count as "own"; fetched ones keep their store.
    fun sourceOf(prefs: Prefs, rom: java.io.File): String =
        when {
            prefs.romCoverManual(rom) -> "own"
            else -> when (prefs.romCoverSource(rom)) {
                "SCREENSCRAPER" -> "screenscraper"
                "STEAMGRIDDB" -> "steamgriddb"
                "RETROACHIEVEMENTS" -> "retroachievements"
                else -> "own"
            }
        }

    @Throws(CloudException::class, UnsupportedEncodingException::class, JSONException::class)
    fun send(context: Context, api: CloudApi, state: SyncState, game: LocalGame, rom: java.io.File) =
        send(api, state, game, coverFile(context, rom), sourceOf(Prefs(context), rom))

    /** Upload [file] as the cover of [game] unless this version was already
     *  handled. Files over 1 MB or images that don't fit are marked "none".
     *  After an upload the server is polled until the cover shows up, then
     *  it is set as the game's cover with [source] as attribution. */
    @Throws(CloudException::class, UnsupportedEncodingException::class, JSONException::class)
    fun send(
        api: CloudApi,
        state: SyncState,
        game: LocalGame,
        file: File,
        source: String,
        sleep: (Long) -> Unit = Thread::sleep
    ) {
        if (!file.isFile || file.length() <= 0L) return
        // The trailing colon closes the fingerprint, so "2048:<mtime>:" is a clean prefix of the
        // stored value. Any change to size or mtime makes the old record stop matching.
        val sig = file.length().toString() + ":" + file.lastModified() + ":"
        val sent = state.get(game.gameKey).cover
            ?.takeIf { it.startsWith(sig) }?.removePrefix(sig)
        // This version is already done (or marked none); only pending uploads are retried.
        if (sent != null && !sent.startsWith(SENT)) return
        // Files over 1 MiB (1,048,576 bytes) and unreadable files are never read for upload.
        val bytes = if (file.length() <= 1_048_576L) runCatching { file.readBytes() }.getOrNull() else null
        val image = bytes?.let { CoverImage.of(it) }
        if (bytes == null || image == null || !image.fits) {
            state.update(game.gameKey) { it.copy(cover = sig + "none") }
            return
        }
        val sha = SpriteSheet.sha256(bytes)
        var present = api.hasCover(sha)
        // Uploaded before but never arrived: give up on this version.
        if (!present && sent == SENT + sha) {
            state.update(game.gameKey) { it.copy(cover = sig + "none") }
            return
        }
        if (!present) {
            api.uploadCover(sha, bytes, image.type)
            // Saved before polling, so a timeout or a killed process still leaves "sent:<sha>" for
            // the next call.
            state.update(game.gameKey) { it.copy(cover = sig + SENT + sha) }
            var waited = 0L
            // Polls at most 8 times (12,000 / 1,500 ms).
            while (!present && waited < CHECK_WAIT_MS) {
                sleep(CHECK_POLL_MS)
                waited += CHECK_POLL_MS
                present = api.hasCover(sha)
            }
        }
        // The state stays "sent:<sha>", so the next call checks once more before giving up.
        if (!present) return
        // Unknown sources are sent as "own".
        api.setGameCover(game.gameKey, sha, source.takeIf { it in SOURCES } ?: "own")
        state.update(game.gameKey) { it.copy(cover = sig + sha) }
    }
}
