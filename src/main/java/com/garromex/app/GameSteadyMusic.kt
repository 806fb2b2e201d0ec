package com.garromex.app

import android.content.Context
import android.os.SystemClock
import com.garromex.app.companion.FfMusicMode
import com.garromex.app.companion.PlaybackPolicy
import com.garromex.app.companion.data.InProcessReader
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * The game screen's steady music in fast forward: after each frame [poll] reads the song key of
 * the running game ([SteadyMusicSource]), [SteadyMusic] asks the renderer for songs not cached yet,
 * and the cached clip plays through [FfMusicPlayer] while fast forward runs in [FfMusicMode.STEADY];
 * [mutes] tells when the core's own sped-up sound is not heard.
 */
internal class GameSteadyMusic(
    private val source: SteadyMusicSource?,
    val cache: FfMusicCache,
    private val renderer: SongRenderer?,
    private val mode: () -> FfMusicMode,
) {
    val music = SteadyMusic(cache, SystemClock::elapsedRealtime)
    private val player by lazy { FfMusicPlayer() }
    private val notice = SteadyClipNotice()

    /** Whether the core's sound is muted at [speed]: OFF, or STEADY while its clip plays or is awaited. */
    fun mutes(speed: Float): Boolean = PlaybackPolicy.muteFastAudio(speed, mode()) ||
        (speed > 1f && mode() == FfMusicMode.STEADY && (music.clip != null || music.awaitingClip))

    /** One poll at [speed]: the song key, its render request and the clip handed to the player. */
    fun poll(speed: Float) {
        val renderer = renderer ?: return
        val key = runCatching { source?.current(InProcessReader) }.getOrNull()
        music.observe(key, mode() == FfMusicMode.STEADY, speed > 1f, renderer::request, renderer::willRender)
        if (notice.changed(music.clip?.loop)) player.setClip(music.clip)
    }

    fun close() {
        if (notice.changed(null)) player.release()
        renderer?.close()
    }

    companion object {
        /** Steady music for [rom], a GBA game or a Game Boy game its tables know ([gameBoy]). */
        fun forGame(context: Context, rom: File, gba: Boolean, gameBoy: Boolean, mode: () -> FfMusicMode): GameSteadyMusic {
            val crc = "%08x".format(RomPatcher.crcOf(rom))
            val source = SteadyMusicSource.forCartridge(gba) { if (gameBoy) RomIdentity.sha1(rom) else null }
            val cache = androidFfMusicCache(context.filesDir, crc, gameBoy)
            return GameSteadyMusic(source, cache, source?.renderer(rom.toOkioPath(), crc, cache, androidMusicRenderHost), mode)
        }
    }
}
