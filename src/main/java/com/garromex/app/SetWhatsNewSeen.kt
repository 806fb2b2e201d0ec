/*
 * Stores the notes' version in prefs as the what's-new version already seen.
 */
package com.garromex.app

import com.garromex.app.companion.WhatsNew

suspend fun LibraryActivity.setWhatsNewSeen(notes: WhatsNew.Notes) = prefs.setWhatsNewSeen(notes.version)
