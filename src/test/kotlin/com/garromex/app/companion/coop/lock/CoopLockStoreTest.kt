/*
 * CoopLockStore keeps one partner per first key in a JSON file. A second store on the same file
 * sees the lock, and locking a new partner replaces the old one. An unparsable file is renamed to
 * locks.json.bad with its text kept, and it reads as unlocked.
 */
package com.garromex.app.companion.coop.lock

import java.nio.file.Files
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoopLockStoreTest {
    private val dir = Files.createTempDirectory("coop-lock").toFile()
    private val file = dir.resolve("locks.json")

    @Test
    fun aLockIsKeptPerDuoAndANewPartnerReplacesIt() {
        CoopLockStore(file.toOkioPath()).lock("me", "ann")
        val again = CoopLockStore(file.toOkioPath())
        assertTrue(again.isLocked("me", "ann"))
        again.lock("me", "bob")
        assertFalse(again.isLocked("me", "ann"))
        assertTrue(again.isLocked("me", "bob"))
    }

    @Test
    fun anUnreadableFileIsMovedAsideAndReadsAsUnlocked() {
        file.writeText("{not json")
        assertFalse(CoopLockStore(file.toOkioPath()).isLocked("me", "ann"))
        assertEquals("{not json", dir.resolve("locks.json.bad").readText())
    }
}
