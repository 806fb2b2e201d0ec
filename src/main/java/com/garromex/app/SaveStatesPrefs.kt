package com.garromex.app

import android.content.Context
import java.io.File

/** The states of the game with CRC [crc], in the states folder the settings name, else the app's. */
fun SaveStates.Companion.of(context: Context, crc: String, prefs: Prefs): SaveStates =
    prefs.statesDir?.takeIf { it.isNotBlank() }?.let { SaveStates(File(it), crc) } ?: of(context, crc)
