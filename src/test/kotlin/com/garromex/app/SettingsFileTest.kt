package com.garromex.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsFileTest {
    @Test
    fun exportedSetupComesBackOnImport() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        Prefs(ctx).appTheme = 3
        val text = SettingsFile.exportText(ctx)
        Prefs(ctx).appTheme = 0

        val imported = SettingsFile.importText(ctx, text)

        assertTrue(imported.toString(), imported is SettingsFile.Imported.Done)
        assertEquals(3, Prefs(ctx).appTheme)
        assertTrue(SettingsFile.importText(ctx, "not a settings file") is SettingsFile.Imported.Refused)
    }
}
