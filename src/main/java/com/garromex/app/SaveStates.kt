package com.garromex.app

import android.content.Context
import com.garromex.app.companion.data.StateFiles
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Where one game's save states live: [root] (a states folder) holding one
 * folder per game, named by the ROM's CRC32 as eight lowercase hex digits.
 */
class SaveStates(val root: File, val key: String) {
    /** The game's folder. */
    val dir: File get() = File(root, key)

    /** The game's state files. */
    val files: StateFiles get() = StateFiles(dir.toOkioPath())

    companion object {
        private val GAME_DIR = Regex("[0-9a-f]{8}")

        /** Whether a folder name is a game's: eight lowercase hex digits, nothing else. */
        fun isGameDir(name: String): Boolean = GAME_DIR.matches(name)

        /** The CRC32 of the ROM as [RomArchive] opens it, as eight lowercase hex digits. */
        fun crc32(rom: File): String = "%08x".format(RomPatcher.crcOf(rom))

        /** The app's states folder, in its storage root. */
        fun root(context: Context): File = File(AppStorage.root(context), "states")

        /** The states of the game with CRC [crc] in the app's states folder. */
        fun of(context: Context, crc: String): SaveStates = SaveStates(root(context), crc)
    }
}
