/*
 * Checks that GpuClocks.init deletes a gpu-full-clocks marker found in filesDir, and that a
 * want(true) request the Robolectric device refuses leaves no marker.
 */
package com.garromex.app

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpuClocksTest {
    @Test
    fun aMarkerLeftByACrashedRunIsClearedAtStart() {
        val context = RuntimeEnvironment.getApplication()
        // Planted before init to act as a marker from a run that ended without clearing it.
        val marker = File(context.filesDir, "gpu-full-clocks").apply { createNewFile() }
        GpuClocks.init(context)
        assertFalse(marker.exists())
        // The stand-in device keeps its clocks: a refused request leaves no marker behind.
        GpuClocks.want(true)
        assertFalse(marker.exists())
    }
}
