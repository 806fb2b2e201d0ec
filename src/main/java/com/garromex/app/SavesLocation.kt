package com.garromex.app

import android.content.Context
import java.io.File

/**
 * Where battery saves live: a folder the user chose, or the app's own
 * `saves` folder. A game's save is named after its ROM file.
 */
object SavesLocation {
    /** The saves folder: [chosen] when set, else `saves` in the app's storage. */
    fun dir(context: Context, chosen: String?): File =
        chosen?.takeIf { it.isNotBlank() }?.let(::File) ?: File(AppStorage.root(context), "saves")

    /**
     * The save of [rom] in [dir]: "<ROM name>.sav", or an existing "<ROM name>.srm"
     * (a RetroArch save) when there is no .sav yet.
     */
    fun saveFor(dir: File, rom: File): File {
        val stem = romFileStem(rom.name)
        val sav = File(dir, "$stem.sav")
        val srm = File(dir, "$stem.srm")
        return if (!sav.exists() && srm.isFile) srm else sav
    }
}
