package com.garromex.app.companion.data

/**
 * One first- or second-gen ROM's music tables, matched by the ROM's [sha1]: the sound engine's
 * routines the renderer calls ([playMusic], the idle loop [spin]), where the game keeps the
 * playing song (the audio bank at [bankAddr], 0 when the game has none to read, and the first
 * music channel at [channel1]), the memory regions ([channels], address to length) and
 * [paredDown] addresses the renderer works with, and the songs that count as music
 * ([songEntries], bank to song id; bank 0 for second-gen games).
 */
data class Gen1MusicTables(
    val sha1: String,
    val playMusic: Int,
    val spin: Int,
    val bankAddr: Long,
    val channel1: Long,
    val channels: List<Pair<Long, Int>>,
    val songEntries: List<Pair<Int, Int>>,
    /** Second-gen layout: the channel's song id is a 16-bit value. */
    val gen2: Boolean = false,
    val paredDown: List<Long> = emptyList(),
    val idOffset: Int = 0,
)
