/*
 * Starts the game screen on a small ROM carrying the code BPEE and reads the co-op link state it
 * settles on. It does this once without the coop feature marker in app storage and once with it.
 * stateAfterStart first resets the shared CoopSession to Off, because the session outlives each
 * activity. It then idles the main looper until the state leaves Off or three seconds pass, and it
 * also checks that no co-op pair was formed.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garromex.app.companion.coop.CoopOffReason
import com.garromex.app.companion.coop.CoopSession
import com.garromex.app.companion.coop.CoopState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game screen starts co-op only behind FeatureFlags.coop; a game that is no retail Emerald stays off. */
@RunWith(RobolectricTestRunner::class)
class GarroMexCoopStartTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun stateAfterStart(rom: File): CoopState {
        CoopSession.previewState(CoopState.Off())
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            val deadline = System.currentTimeMillis() + 3_000
            // Without the flag the state never leaves Off, so this loop runs the full three
            // seconds and returns that Off as the expected answer.
            while (CoopSession.link.state.value == CoopState.Off() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertNull(controller.get().currentCoopPair)
            return CoopSession.link.state.value
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun coOpStartsOnlyWithItsFlagAndTurnsAwayAGameThatIsNoRetailEmerald() {
        val rom = tmp.newFile("emerald.gba").apply {
            // A 0x400-byte zero image with BPEE at 0xAC; the test expects the game screen to turn
            // it away as NOT_EMERALD rather than start co-op.
            writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC) })
        }
        assertEquals(CoopState.Off(), stateAfterStart(rom))
        val marker = File(AppStorage.root(RuntimeEnvironment.getApplication()), "features").apply { mkdirs() }.resolve("coop")
        // Only the file's existence matters to the test; finally deletes it so later tests in the
        // same run see the flag off.
        marker.writeText("")
        try {
            assertEquals(CoopState.Off(CoopOffReason.NOT_EMERALD), stateAfterStart(rom))
        } finally {
            marker.delete()
        }
    }
}
