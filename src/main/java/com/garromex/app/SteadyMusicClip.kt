package com.garromex.app

import okio.Path

/**
 * One song's pre-rendered clip, positioned by wall clock from
 * [songStartedAt]: the optional [intro] plays once, then [loop] repeats.
 */
internal data class SteadyMusicClip(
    /** The looping render. */
    val loop: Path,
    /** The recorded leading part of the song, played once ahead of [loop]; null when there is none. */
    val intro: Path?,
    /** When this song's clip position was zero, in [SteadyMusic]'s clock millis. */
    val songStartedAt: Long,
)
