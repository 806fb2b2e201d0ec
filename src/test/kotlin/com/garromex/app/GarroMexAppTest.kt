package com.garromex.app

import com.garromex.app.cheats.CheatParser
import com.garromex.app.cheats.MgbaCheatParser
import com.garromex.app.cloud.Cloud
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarroMexAppTest {
    @Test
    fun theAppStartsWithItsSeamsAndTheLibraryOpens() {
        // The manifest's application ran its onCreate before the test.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GarroMexApp)
        assertTrue(FontSource.current is AndroidFonts)
        assertSame(MgbaEmulatorCore, EmulatorCore.current)
        assertSame(MgbaCheatParser, CheatParser.current)
        assertFalse(Cloud.available(app))

        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        assertFalse(library.isFinishing)
    }
}
