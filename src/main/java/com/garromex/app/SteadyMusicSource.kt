package com.garromex.app

import com.garromex.app.companion.data.FfMusicKey
import com.garromex.app.companion.data.Gen1Music
import com.garromex.app.companion.data.Gen1MusicTables
import com.garromex.app.companion.data.MemoryReader

import okio.Path

/**
 * The cartridge's steady-music family: GBA (FF music) or first-gen Game Boy,
 * so callers needn't branch on the concrete cartridge formats.
 */
internal sealed class SteadyMusicSource {
    /**
     * Both cases are private, so only forCartridge creates them, and each when covers the sealed
     * class without an else.
     */
    private data object Gba : SteadyMusicSource()
    /**
     * It carries the tables matched by SHA-1, so reading the key and rendering use the same
     * tables.
     */
    private class GameBoy(val tables: Gen1MusicTables) : SteadyMusicSource()

    /** The song key the game is playing now, read from [reader]. */
    fun current(reader: MemoryReader): String? = when (this) {
        Gba -> FfMusicKey.current(reader)
        is GameBoy -> Gen1Music.current(reader, tables)
    }

    /**
     * Build the steady renderer for [rom]. The first-gen renderer ignores
     * [crc], [click], [fanfare] and [prefetch].
     */
    fun renderer(
        rom: Path,
        crc: String,
        cache: FfMusicCache,
        host: MusicRenderHost,
        click: RenderedGameSound? = null,
        fanfare: RenderedGameSound? = null,
        prefetch: Boolean = true,
    ): SongRenderer = when (this) {
        Gba -> FfMusicRenderer(rom, crc, cache, host, click, fanfare, prefetch)
        is GameBoy -> Gen1MusicRenderer(rom, tables, cache, host)
    }

    companion object {
        /**
         * Resolve the loaded cartridge to a steady-music source. Game Boy
         * cartridges are matched by ROM SHA-1; null when none is known.
         */
        fun forCartridge(gba: Boolean, gameBoySha1: () -> String?): SteadyMusicSource? = when {
            // GBA is checked first, so the SHA-1 is computed only for Game Boy cartridges.
            gba -> Gba
            else -> gameBoySha1()?.let(Gen1Music::forSha1)?.let(::GameBoy)
        }
    }
}
