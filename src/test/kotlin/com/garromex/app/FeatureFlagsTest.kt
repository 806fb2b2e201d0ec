/*
 * Checks the startup gates in FeatureFlags. The two apply calls set the global
 * SaveEditorHacks.enabled and BlockedGames.enforced, and marker files in a "features" folder under
 * AppStorage.root switch gates. Because these flags outlive a test, a test that adds a marker
 * deletes it and applies again.
 */
package com.garromex.app

import android.content.Context
import com.garromex.app.companion.data.BlockedGames
import com.garromex.app.companion.data.save.SaveEditorHacks
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val features = File(AppStorage.root(context), "features")

    @Test
    fun startupAppliesTheGatesAndMarkerGatesStayOffWithoutTheirFile() {
        FeatureFlags.applySaveEditorHacks(context)
        FeatureFlags.applyBlocked(context)
        assertTrue(SaveEditorHacks.enabled)
        assertTrue(BlockedGames.enforced)
        assertFalse(FeatureFlags.coop(context))
        assertFalse(FeatureFlags.cloudSync(context))
        assertFalse(FeatureFlags.wii())
        // A folder with the marker's name is no marker.
        File(features, "pc-games").mkdirs()
        assertFalse(FeatureFlags.pcGames(context))
    }

    @Test
    fun theAllowBlockedMarkerTurnsEnforcementOff() {
        features.mkdirs()
        // An empty file is enough to act as the marker.
        File(features, "allow-blocked").writeText("")
        try {
            FeatureFlags.applyBlocked(context)
            assertFalse(BlockedGames.enforced)
        } finally {
            File(features, "allow-blocked").delete()
            // Applying again after the marker is deleted sets BlockedGames.enforced back to true,
            // as the first test expects, for whatever test runs next.
            FeatureFlags.applyBlocked(context)
        }
    }
}
