package com.garromex.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The game screen creates the companion's runtime for its ROM, and the ticks of the running game reach it. */
@RunWith(RobolectricTestRunner::class)
class GarroMexActivityRuntimeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun gameScreenCreatesTheRuntimeAndItsTicksSampleTheGame() {
        val rom = tmp.newFile("game.gba").apply {
            writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC) })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            val companion = checkNotNull(controller.get().companion) { "no companion runtime" }
            val first = companion.telemetry.snapshot.value
            // The runtime samples on the emulator thread every SAMPLE_MS; a committed sample replaces the first view.
            val deadline = System.currentTimeMillis() + 5_000
            while (companion.telemetry.snapshot.value === first && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertNotSame(first, companion.telemetry.snapshot.value)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
