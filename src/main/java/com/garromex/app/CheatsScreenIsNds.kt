package com.garromex.app

import java.io.File

/** Whether [rom] is a DS (NDS) ROM; false when the check fails. */
internal fun cheatsScreenIsNds(rom: File): Boolean =
    runCatching { RomIdentity.isNds(rom) }.getOrDefault(false)
