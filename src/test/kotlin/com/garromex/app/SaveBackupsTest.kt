/*
 * Checks SaveBackups.snapshot and SaveBackups.list against a temp folder, passing each snapshot's
 * time in as now. The test expects a snapshot to be skipped when the bytes match the newest
 * backup, even if forced. It expects changed bytes inside intervalMs to be skipped unless forced.
 * list must return only this save's backups, newest first, cut down to keep. SaveBackups.settings
 * is global, so each test sets it and reset puts back the defaults.
 */
package com.garromex.app

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SaveBackupsTest {
    /**
     * JUnit 4 builds a new instance for each test, so each test gets its own empty folder.
     */
    private val dir: File = Files.createTempDirectory("saves").toFile()

    @After
    fun reset() {
        // Without this, later tests would inherit keep = 2 and the one-minute interval.
        SaveBackups.settings = SaveBackups.Settings()
    }

    @Test
    fun backsUpASaveAndListsTheBackupsNewestFirst() {
        SaveBackups.settings = SaveBackups.Settings(keep = 2, intervalMs = 60_000L)
        val save = File(dir, "Emerald.sav").also { it.writeBytes(byteArrayOf(1)) }
        File(dir, "Emerald 2.sav").writeBytes(byteArrayOf(9))
        val first = SaveBackups.snapshot(save, now = 1_000_000L)
        assertNotNull(first)
        // Same bytes: nothing new; changed bytes inside the interval: only a forced snapshot.
        assertNull(SaveBackups.snapshot(save, force = true, now = 1_010_000L))
        save.writeBytes(byteArrayOf(2))
        // This is 20_000 ms after the first snapshot, under the 60_000 interval, so the unforced
        // call is skipped.
        assertNull(SaveBackups.snapshot(save, now = 1_020_000L))
        val second = SaveBackups.snapshot(save, force = true, now = 1_030_000L)
        save.writeBytes(byteArrayOf(3))
        // This is 70_000 ms after the forced snapshot, past the interval, so no force is needed.
        val third = SaveBackups.snapshot(save, now = 1_100_000L)
        // Two are kept, newest first; another save's backups are not listed.
        SaveBackups.snapshot(File(dir, "Emerald 2.sav"), force = true)
        assertEquals(listOf(third, second), SaveBackups.list(save))
        assertEquals(listOf(3, 2), SaveBackups.list(save).map { it.readBytes()[0].toInt() })
        // Backups go into a garromex-backups folder in the save's own folder.
        assertEquals(File(dir, "garromex-backups"), third!!.parentFile)
    }
}
