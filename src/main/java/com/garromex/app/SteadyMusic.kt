package com.garromex.app

import okio.Path

/**
 * The steady-music clock: tracks the game's current song key, asks for a
 * render when a song isn't fully cached, and exposes the cached song as a
 * [SteadyMusicClip] whose position runs from [songStartedAt].
 *
 * It plays nothing itself: the poll loop feeds it the song key, it asks for
 * renders through `request`, checks running renders through `willRender`,
 * and the caller reads [clip] and [awaitingClip] back.
 */
internal class SteadyMusic(
    private val cache: FfMusicCache,
    private val nowMillis: () -> Long,
) {
    /** The song clip to stream ([SteadyMusicClip]), or null while no cached clip applies. */
    var clip: SteadyMusicClip? = null
        private set

    /** True when the song is wanted but not cached yet and a render for it is expected. */
    var awaitingClip: Boolean = false
        private set

    private var requested: String? = null

    /** The song key the current [songStartedAt] belongs to. */
    private var songKey: String? = null

    /** When the current [songKey] was first observed, per [nowMillis]; shifted by [holdFor]. */
    private var songStartedAt = 0L

    /**
     * Submit the current song key. With [steadyEnabled], a newly seen key is
     * noted in the cache and, if not complete, passed to [request].
     * [willRender] tells whether a render for the key is expected, which
     * decides [awaitingClip] while the clip isn't cached.
     */
    fun observe(
        key: String?,
        steadyEnabled: Boolean,
        wantsFf: Boolean,
        request: (String) -> Unit,
        willRender: (String) -> Boolean,
    ) {
        // A null key leaves the previous song and its start in place, so an unreadable key doesn't
        // restart the song's position; only a different non-null key resets it.
        if (key != null && key != songKey) {
            songKey = key
            songStartedAt = nowMillis()
        }
        if (!steadyEnabled) {
            // Clearing this makes re-enabling note and request the current key again, even if it
            // never changed.
            requested = null
        } else if (key != null && key != requested) {
            // Each key is noted and requested once per run of equal keys while enabled, not on
            // every poll.
            requested = key
            cache.notePlayed(key)
            if (!cache.complete(key)) {
                request(key)
            }
        }
        val loop: Path? = if (wantsFf && steadyEnabled && key != null) cache.fileIfCached(key) else null
        // The same loop file keeps the existing clip, so repeated polls don't rebuild it.
        if (loop != clip?.loop) {
            // a different cached file (or none): rebuild the clip with the song's original start
            clip = if (loop != null && key != null) {
                // Uses the song's first-seen time, not now. A song seen at 10_000 whose render is
                // cached at 25_000 starts 15 s in.
                SteadyMusicClip(loop, cache.introIfCached(key), songStartedAt)
            } else {
                null
            }
        }
        // Recomputed on every call, so this turns false once the loop is cached or steady music is
        // off.
        awaitingClip = wantsFf && steadyEnabled && loop == null && key != null && willRender(key)
    }

    /**
     * Shift the current song's start forward by [millis] (negative values
     * count as zero), so its position resumes where it was. No-op without a
     * current song.
     */
    fun holdFor(millis: Long) {
        if (songKey == null) return
        // For example, a start of 10_000 held for 3_000 becomes 13_000, and the position resumes
        // where it paused.
        songStartedAt += millis.coerceAtLeast(0)
        // Keeps the clip's start in step with the song's start.
        clip = clip?.copy(songStartedAt = songStartedAt)
    }
}
