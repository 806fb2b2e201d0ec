package com.garromex.app

import android.content.Context
import java.io.File

/** The saves folder the settings name. */
fun SavesLocation.dir(context: Context, prefs: Prefs): File = dir(context, prefs.savesDir)

/** The save of [rom]: in the ROM's own saves folder when it has one, else in [dir]. */
fun SavesLocation.saveFor(context: Context, prefs: Prefs, rom: File): File =
    saveFor(prefs.romSaveDir(rom)?.let(::File) ?: dir(context, prefs), rom)
