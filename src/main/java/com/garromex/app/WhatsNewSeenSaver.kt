package com.garromex.app

import com.garromex.app.companion.WhatsNew

/** Persist that the user has seen this release's notes. */
private class WhatsNewSeenSaver(private val activity: LibraryActivity, private val notes: WhatsNew.Notes) {
    /**
     * Saves the version itself, not a flag, so each release is recorded separately.
     */
    suspend fun save() { activity.prefs.setWhatsNewSeen(notes.version) }
}
