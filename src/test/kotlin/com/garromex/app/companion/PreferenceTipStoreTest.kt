/*
 * Checks that a PreferenceTipStore built afresh reads back what a TipScheduler wrote in an earlier
 * run, and that it drops records that fail to parse.
 */
package com.garromex.app.companion

import com.garromex.app.AndroidPreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Feature tips kept in the app's settings: what one run learns, the next run still knows. */
@RunWith(RobolectricTestRunner::class)
class PreferenceTipStoreTest {
    /**
     * This is a getter, so each use builds a new AndroidPreferenceStore, and the second
     * PreferenceTipStore shares no object with the first.
     */
    private val settings get() = AndroidPreferenceStore(RuntimeEnvironment.getApplication())

    @Test
    fun aTipUsedInOneRunStaysDoneInTheNext() {
        val run = TipScheduler(PreferenceTipStore(settings)) { true }
        run.tick(20_000L, onField = true, calm = false)
        run.used(TipId.FLY)

        val next = PreferenceTipStore(settings)
        assertEquals(true, next.records[TipId.FLY]?.done)
        assertEquals(20_000L, next.fieldMillis)
        // No tip was closed during this run, so lastClosedAt reads -1.
        assertEquals(-1L, next.lastClosedAt)
    }

    @Test
    fun aRecordThatDoesNotReadBackStartsOver() {
        // The second field of the fly record, "soon", is not a number, so only the pc record
        // survives, as TipRecord(1, 5, false).
        settings.write(mapOf("tip_fly" to "2,soon,true", "tip_pc" to "1,5,false"))
        assertEquals(mapOf(TipId.PC to TipRecord(1, 5L, false)), PreferenceTipStore(settings).records)
    }
}
