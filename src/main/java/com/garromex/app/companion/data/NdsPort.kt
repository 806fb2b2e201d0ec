package com.garromex.app.companion.data

/**
 * One Nintendo DS build the companion reads: its startup game [code] and [revision], its game
 * [kind], [title] and ROM [sha1], and the RAM words the readers start from ([save], [system],
 * [battle]; 0 when unknown). [followed] tells whether the companion follows the build on screen.
 * The generated tables pass the words by their symbol names, [NdsPortBase.port] by position.
 */
class NdsPort(
    serial: String,
    val revision: Int,
    val kind: GameKind,
    val title: String,
    romSha1: String,
    sSaveData: Long,
    gGameVersion: Long,
    sTimeSave: Long = 0L,
    regionDefault: Boolean,
) {
    val code: String = serial
    val sha1: String = romSha1
    val save: Long = sSaveData
    val system: Long = gGameVersion
    val battle: Long = sTimeSave
    val followed: Boolean = regionDefault
}
