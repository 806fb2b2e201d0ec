/*
 * Drives SaveEditFiles with its three disk steps passed in as functions: a backup beside the save,
 * a synced write, and a publish that is an atomic move by default. Because the steps are passed
 * in, a test can make one of them throw. write must leave the old bytes in place when publishing
 * fails, or when the file no longer holds the bytes the edit was opened with. writeBoth must
 * restore the side already written when the other side fails. SaveTradeJournal.recover must undo a
 * trade cut off halfway and delete its journal file.
 */
package com.garromex.app

import java.io.File
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The save editor's crash-safe writes: backup, staged write, publish, and the trade journal. */
class SaveEditWritesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the bytes to a file of that name in the temp folder and returns it as an okio Path.
     */
    private fun save(name: String, bytes: ByteArray): Path = File(tmp.root, name).apply { writeBytes(bytes) }.toOkioPath()
    private fun bytes(p: Path) = File(p.toString()).readBytes()
    private val sync = { p: Path, b: ByteArray -> File(p.toString()).writeBytes(b) }

    /**
     * The backup step copies the save to <name>.bak in the same folder. publish defaults to okio's
     * atomic move, and a test can swap in one that throws.
     */
    private fun files(publish: (Path, Path) -> Unit = { t, s -> FileSystem.SYSTEM.atomicMove(t, s) }) = SaveEditFiles(
        backup = { p -> p.parent!!.resolve("${p.name}.bak").also { sync(it, bytes(p)) } },
        writeSynced = sync,
        publish = publish,
    )

    @Test
    fun aWriteCutOffBeforePublishingLeavesTheOldSaveAndAFinishedOneKeepsItAsBackup() {
        val old = byteArrayOf(1, 2, 3)
        val path = save("a.sav", old)

        // publish throws, so a.sav is never replaced, while the backup made before it stays.
        val cut = files { _, _ -> throw IOException("power cut") }.write(SaveEditFiles.Edit(path, old, byteArrayOf(9)))
        assertTrue(cut is SaveEditFiles.Result.Failed)
        assertArrayEquals(old, bytes(path))
        // Only the save and its backup remain in the folder, with no staged file left behind.
        assertEquals(listOf("a.sav", "a.sav.bak"), tmp.root.list()!!.sorted())

        // With the real publish the same edit goes through, and the earlier bytes end up in the
        // returned backup.
        val done = files().write(SaveEditFiles.Edit(path, old, byteArrayOf(9))) as SaveEditFiles.Result.Written
        assertArrayEquals(byteArrayOf(9), bytes(path))
        assertArrayEquals(old, bytes(done.backup))
    }

    @Test
    fun aSaveChangedSinceItWasOpenedIsNotOverwritten() {
        val path = save("a.sav", byteArrayOf(5))

        // The edit claims the save held {1}, but it holds {5}. The write stops before any backup
        // is made.
        val r = files().write(SaveEditFiles.Edit(path, byteArrayOf(1), byteArrayOf(9)))

        assertTrue(r is SaveEditFiles.Result.Failed)
        assertArrayEquals(byteArrayOf(5), bytes(path))
        assertFalse(File(tmp.root, "a.sav.bak").exists())
    }

    @Test
    fun whenTheSecondSideOfATradeFailsTheFirstIsPutBack() {
        val a = save("a.sav", byteArrayOf(1))
        val b = save("b.sav", byteArrayOf(2))

        // a changed on disk since it was opened, so its write fails after b's went through.
        val r = files().writeBoth(SaveEditFiles.Edit(a, byteArrayOf(7), byteArrayOf(3)), SaveEditFiles.Edit(b, byteArrayOf(2), byteArrayOf(4)))

        assertTrue(r is SaveEditFiles.Result.Failed)
        assertArrayEquals(byteArrayOf(1), bytes(a))
        assertArrayEquals(byteArrayOf(2), bytes(b))
    }

    @Test
    fun aTradeInterruptedAfterOneSideIsRolledBackOnRecovery() {
        val a = save("a.sav", byteArrayOf(1))
        val b = save("b.sav", byteArrayOf(2))
        val file = tmp.root.toOkioPath().resolve("save-trade.pending")
        val journal = SaveTradeJournal(file, sync)
        journal.write(
            SaveTradeJournal.Side(SaveEditFiles.Edit(a, byteArrayOf(1), byteArrayOf(3)), "states:00000000"),
            SaveTradeJournal.Side(SaveEditFiles.Edit(b, byteArrayOf(2), byteArrayOf(4)), "states:00000000"),
        )
        // Simulates a crash between the two sides: b already holds its new bytes, while a still
        // holds its old ones.
        sync(b, byteArrayOf(4)) // b was written, then the app died before a
        var finished = 0

        // recover returns true here and writes each side's old bytes back. It never calls the
        // finish callback and deletes the journal file.
        assertTrue(journal.recover({ true }) { finished++ })

        assertArrayEquals(byteArrayOf(1), bytes(a))
        assertArrayEquals(byteArrayOf(2), bytes(b))
        assertEquals(0, finished)
        assertFalse(File(file.toString()).exists())
    }
}
