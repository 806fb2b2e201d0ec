/*
 * Plain stand-in for the song renderers of steady music (FfMusicRenderer for the GBA games,
 * Gen1MusicRenderer for the first- and second-gen Game Boy games) and the render core they drive
 * (SoundRenderCore, libgarromex.so's pk_render_* core): the real renderers run the ROM's own sound
 * engine in that second core to record each song, which is not part of this source tree. This one
 * opens the render core through the host as they do, records one second of what the core gives
 * (silence from the native stand-in) as the requested song's loop and hands it to the cache, so the
 * app's steady-music code above it runs.
 */
package com.garromex.app

import com.garromex.app.companion.data.Gen1MusicTables
import com.garromex.app.companion.data.MemoryReader
import java.util.Collections
import okio.Path

/** The render core: a second emulator core that plays one song at a time into its sound buffer. */
interface SoundRenderCore : MemoryReader, AutoCloseable {
    val sampleRate: Int
    fun frame()
    fun audio(out: ShortArray): Int
    fun parkGba(spin: Long): Boolean
    fun gbaSong(fn: Long, song: Int, alt: Int): Boolean
    fun parkGb(spin: Int): Boolean
    fun gbCall(fn: Int, a: Int, c: Int, ret: Int): Boolean
    override fun close()
}

/** Renders the songs [SteadyMusic] asks for into the [FfMusicCache]. */
interface SongRenderer : AutoCloseable {
    /** Asks for [key] to be rendered. */
    fun request(key: String)

    /** Whether a render of [key] is running or queued. */
    fun willRender(key: String): Boolean

    override fun close()
}

/** Stand-in for the GBA renderer: see the top of this file. */
class FfMusicRenderer(
    rom: Path,
    crc: String,
    cache: FfMusicCache,
    host: MusicRenderHost,
    click: RenderedGameSound? = null,
    fanfare: RenderedGameSound? = null,
    prefetch: Boolean = true,
) : SongRenderer by SilentSongRenderer(rom, cache, host)

/** Stand-in for the first- and second-gen renderer: see the top of this file. */
class Gen1MusicRenderer(
    rom: Path,
    tables: Gen1MusicTables,
    cache: FfMusicCache,
    host: MusicRenderHost,
) : SongRenderer by SilentSongRenderer(rom, cache, host)

private class SilentSongRenderer(
    private val rom: Path,
    private val cache: FfMusicCache,
    private val host: MusicRenderHost,
) : SongRenderer {
    private val pending: MutableSet<String> = Collections.synchronizedSet(HashSet())

    override fun request(key: String) {
        if (!pending.add(key)) return
        host.start("garromex-render", { host.log("render of $key failed", it); pending.remove(key) }) {
            host.prepareCache(cache) { false }
            host.open(rom).use { core ->
                val rate = core.sampleRate
                val pcm = ShortArray(rate * 2)
                var len = 0
                var frames = 0
                val chunk = ShortArray(rate / 30 * 2)
                while (len < pcm.size && frames++ < MAX_FRAMES) {
                    core.frame()
                    val n = core.audio(chunk).coerceAtMost(pcm.size - len)
                    chunk.copyInto(pcm, len, 0, n)
                    len += n
                }
                cache.write(key, pcm, len, rate)
            }
            pending.remove(key)
        }
    }

    override fun willRender(key: String): Boolean = key in pending

    override fun close() = pending.clear()

    private companion object {
        /** A core that gives no sound still ends its render. */
        const val MAX_FRAMES = 600
    }
}
