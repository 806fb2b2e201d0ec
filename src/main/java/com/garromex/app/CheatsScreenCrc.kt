package com.garromex.app

import java.io.File

/** The cheat store key for [rom]. */
internal fun cheatsScreenCrc(rom: File): String = SettingsActivity.cheatCrcOf(rom)
