package com.garromex.app

import com.garromex.app.cheats.CheatStore
import com.garromex.app.companion.GameCheats

import java.io.File

import okio.Path.Companion.toOkioPath

/**
 * Builds and starts a [GameCheats] whose store is keyed by [crc]. With DS cheats
 * on, the DS game code read from [rom] is set when it is four characters long.
 */
internal fun SettingsActivity.cheatsScreenCheats(crc: String, rom: File?): GameCheats {
    val c = GameCheats(
        true,
        { CheatStore.forCrc(filesDir.toOkioPath(), crc) },
        { false },
        { },
    )
    if (cheatDs) {
        // runCatching catches a null rom or a failed read and leaves dsCode null. Codes other than
        // four characters are dropped too.
        c.dsCode = runCatching { RomIdentity.ndsGameCode(rom!!) }.getOrNull()?.takeIf { it.length == 4 }
    }
    c.start()
    return c
}
