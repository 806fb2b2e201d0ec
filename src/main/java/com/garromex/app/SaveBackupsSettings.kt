package com.garromex.app

/** The backup settings the preferences hold. */
fun SaveBackups.Settings.Companion.from(prefs: Prefs): SaveBackups.Settings =
    SaveBackups.Settings(whilePlaying = prefs.backupsWhilePlaying, keep = prefs.saveBackupsKept)
