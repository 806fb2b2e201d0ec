/*
 * Runs SharedStartup against real Prefs under Robolectric: the stored tweaks reach
 * CompanionTweaks, the stored look is checked on a fresh install, and the app-open counter stops
 * at 1000.
 */
package com.garromex.app.companion

import android.content.Context
import com.garromex.app.Prefs
import com.garromex.app.companion.ui.CompanionSkins
import com.garromex.app.companion.ui.CompanionTweaks
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedStartupTest {
    @Test
    fun startupLoadsTheStoredLookAndCountsOpensUpTo1000() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        val prefs = Prefs(ctx)
        prefs.setTweak("jump_to_battle", true)
        prefs.gameLook = false

        // With freshInstall true, the checks below expect a look stored as false to come back as
        // gameLook true, with CompanionSkins disabled even after onChange(true).
        SharedStartup.installLookAndPrefs(ctx.filesDir.toOkioPath(), prefs, freshInstall = true)
        CompanionSkins.onChange(true)

        assertTrue(CompanionTweaks.get(CompanionTweaks.Tweak.JUMP_TO_BATTLE))
        // PARTY_ICONS_MOVE was never set in prefs, so it reads false.
        assertFalse(CompanionTweaks.get(CompanionTweaks.Tweak.PARTY_ICONS_MOVE))
        assertFalse(CompanionSkins.enabled)
        assertTrue(prefs.gameLook)
        // Starting from 999, the first counted open reaches 1000 and the second is held at that
        // cap.
        prefs.appOpenCount = 999
        SharedStartup.countAppOpen(prefs)
        SharedStartup.countAppOpen(prefs)
        assertEquals(1000, prefs.appOpenCount)
    }
}
