/*
 * Checks that importing text that is not a settings file returns Refused and leaves an already
 * stored preference as it was: appTheme is set to 3 first, so any reset by the import would show.
 */
package com.garromex.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings file's import refuses what is no settings file (the round trip is SettingsActivityTest's). */
@RunWith(RobolectricTestRunner::class)
class SettingsFileTest {
    @Test
    fun aFileThatIsNoSettingsFileIsRefusedAndChangesNothing() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        Prefs(ctx).appTheme = 3
        try {
            assertTrue(SettingsFile.importText(ctx, "not a settings file") is SettingsFile.Imported.Refused)
            assertEquals(3, Prefs(ctx).appTheme)
        } finally {
            // Runs in finally so that a failed assertion still leaves appTheme at 0.
            Prefs(ctx).appTheme = 0
        }
    }
}
