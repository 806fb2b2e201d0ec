package com.garromex.app.companion.data

/**
 * The song key of what a GBA game's music player plays: the game's sound engine keeps a pointer
 * to its sound state at [SOUND_INFO_PTR]; the state links the music players, the first one opened
 * (the last in the chain) being the game's background music. The key is the address of that
 * player's song header, or null while it plays nothing or the engine is not set up.
 */
object FfMusicKey {
    private const val SOUND_INFO_PTR = 0x03007FF0L
    private const val ID_NUMBER = 0x68736D53L
    private const val PLAYER_HEAD = 0x24
    private const val PLAYER_NEXT = 0x3C
    private const val MAX_PLAYERS = 16
    private const val STATUS_TRACKS = 0xFFFFL
    private const val STATUS_PAUSE = 0x80000000L

    fun current(reader: MemoryReader): String? {
        fun u32(addr: Long) = reader.readCoreMemory(addr, 4).u32le(0)
        val info = u32(SOUND_INFO_PTR).takeIf { it != 0L } ?: return null
        if (u32(info) != ID_NUMBER) return null
        var player = u32(info + PLAYER_HEAD).takeIf { it != 0L } ?: return null
        repeat(MAX_PLAYERS) {
            val next = u32(player + PLAYER_NEXT)
            if (next == 0L) return@repeat
            player = next
        }
        val header = u32(player)
        val status = u32(player + 4)
        if (header == 0L || status and STATUS_TRACKS == 0L || status and STATUS_PAUSE != 0L) return null
        return "%08x".format(header)
    }
}
