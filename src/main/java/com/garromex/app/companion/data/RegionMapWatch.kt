package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Tells whether a GBA game's region map (town or fly map) is up: the map's working data lives in
 * EWRAM behind a pointer the game sets when the map opens and clears when it closes. The pointer's
 * address is per game, by the ROM header's game code, in [REGION_MAP_POINTERS].
 */
object RegionMapWatch {
    /**
     * The region map's data pointer by game code. The tree holds no such addresses, so it is empty
     * and no game's map is seen as open (the menu watch still sees the map's screen as a menu).
     */
    val REGION_MAP_POINTERS: Map<String, Long> = emptyMap()

    @Volatile private var pointer = 0L

    /** Watches the ROM at [rom] (by its game code); null stops watching. */
    fun load(rom: Path?) {
        pointer = 0L
        if (rom == null) return
        val code = runCatching { FileSystem.SYSTEM.read(rom) { skip(GAME_CODE_AT); readUtf8(4) } }
            .onFailure { Logs.w("RegionMapWatch: no game code", it) }.getOrNull() ?: return
        pointer = REGION_MAP_POINTERS[code] ?: 0L
    }

    fun isOpen(reader: MemoryReader): Boolean = ewramPointerSet(reader, pointer)

    private const val GAME_CODE_AT = 0xACL
}

/** Whether the word at [at] points into EWRAM (a screen's data is allocated); false when [at] is 0. */
internal fun ewramPointerSet(reader: MemoryReader, at: Long): Boolean {
    if (at == 0L) return false
    val b = reader.readCoreMemory(at, 4)
    return b.size >= 4 && u32le(b, 0) in 0x02000000L until 0x02040000L
}
