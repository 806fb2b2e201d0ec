/*
 * Checks, with the app's real Prefs under Robolectric, that setting the wizard's library layout
 * writes the matching view mode to the preferences at once and shows up in changes(), and that
 * undoAll restores the stored mode and empties the change list.
 */
package com.garromex.app.companion.ui

import com.garromex.app.Prefs
import com.garromex.app.companion.LibraryLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomizeWizardTest {
    @Test
    fun aPickIsWrittenAtOnceListedAsAChangeAndUndoneByUndoAll() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val wizard = CustomizeWizard(prefs = prefs)
        val was = wizard.libraryLayout
        // Flips to whichever layout is not current, so the pick is a real change whatever the
        // stored starting mode is.
        wizard.libraryLayout = if (was == LibraryLayout.GRID) LibraryLayout.LIST else LibraryLayout.GRID

        assertEquals(wizard.libraryLayout, LibraryLayout.of(prefs.libraryViewMode))
        assertTrue(wizard.changes().isNotEmpty())
        wizard.undoAll()
        assertEquals(was, LibraryLayout.of(prefs.libraryViewMode))
        assertTrue(wizard.changes().isEmpty())
    }
}
