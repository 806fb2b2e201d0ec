/*
 * Runs two CoopLock instances against each other through in-memory Wire links. Each link hands a
 * sent message straight to the other side's onMessage. Each side stores its lock in its own
 * CoopLockStore JSON file in a temp directory. A message delivered this way is only acted on at
 * that side's next onFrame, so the tests alternate propose/accept with onFrame calls. CoopGuards
 * is global, so it is reset after every test.
 */
package com.garromex.app

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopMessage
import com.garromex.app.companion.coop.CoopPartner
import com.garromex.app.companion.coop.CoopPeerId
import com.garromex.app.companion.coop.CoopSaveId
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.coop.lock.CoopLockStore
import com.garromex.app.companion.coop.lock.LockRefusal
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two games' story locks over a linked pair: proposed, accepted, kept, and turned off from one side. */
class CoopLockTest {
    private val dir = Files.createTempDirectory("coop-lock").toFile()
    /**
     * One fixed partner is shared by both wires, and each wire reports Connected with it from the
     * start.
     */
    private val partner = CoopPartner(CoopPeerId("ab".repeat(32)), "ANN", 1, true, CoopSaveId(1, 2, ByteArray(8) { 0xBB.toByte() }))

    /**
     * send calls the target's onMessage on the caller's thread and returns true. While to is still
     * null, the message is dropped even though send reports success.
     */
    private class Wire(partner: CoopPartner) : CoopLink {
        var to: CoopLock? = null
        override val state = MutableStateFlow<CoopState>(CoopState.Connected(partner, true))
        override val messages = MutableSharedFlow<CoopMessage>()
        override fun send(type: Int, payload: ByteArray): Boolean {
            to?.onMessage(CoopMessage(type, payload))
            return true
        }
    }

    /**
     * By default the party value is 0 and the clock is always 0L. The second test passes a
     * different party value to reach the refusal.
     */
    private fun lock(wire: Wire, file: String, own: String, other: String, party: () -> Int = { 0 }) =
        CoopLock(wire, CoopLockStore(dir.resolve(file).toOkioPath()), own, other, NoHook, party, { 0L })

    /**
     * CoopGuards keeps its state across tests. Without this reset, the LOCK block set in the first
     * test would still be present in the next one.
     */
    @After fun free() = CoopGuards.reset()

    @Test
    fun anAcceptedLockBlocksStatesIsKeptAndEndsOnBothSidesWhenOneTurnsItOff() {
        val wa = Wire(partner)
        val wb = Wire(partner)
        val a = lock(wa, "a.json", "me", "ann")
        val b = lock(wb, "b.json", "ann", "me")
        // The wires can only be pointed at each other's locks after both locks exist.
        wa.to = b; wb.to = a
        a.onFrame(); b.onFrame(); a.onFrame()
        a.propose()
        b.onFrame()
        assertTrue(b.ui.value.partnerProposed)
        b.accept()
        a.onFrame()
        assertTrue(a.ui.value.locked && b.ui.value.locked)
        assertTrue(CoopGuards.statesBlockedBy(CoopGuards.StateBlock.LOCK))
        // A new store opened on the same file still reports the lock. This shows the lock was
        // written to disk, not just held in a's memory.
        assertTrue(CoopLockStore(dir.resolve("a.json").toOkioPath()).isLocked("me", "ann"))

        b.turnOff()
        // b turning the lock off reaches a through the wire, but a only drops its lock, and clears
        // it from a.json, on this next frame.
        a.onFrame()
        assertFalse(a.ui.value.locked)
        assertFalse(CoopLockStore(dir.resolve("a.json").toOkioPath()).isLocked("me", "ann"))
        a.close(); b.close()
    }

    @Test
    fun aTrainerWhoHasLeftTheStartCannotOfferTheLock() {
        // With a party value of 1, propose is refused with OWN_NOT_NEW, and no proposal is marked
        // as sent.
        val a = lock(Wire(partner), "c.json", "me", "ann", party = { 1 })
        a.onFrame()
        a.propose()
        assertEquals(LockRefusal.OWN_NOT_NEW, a.ui.value.refusal)
        assertFalse(a.ui.value.proposalSent)
    }
}

/** A story lock with no game hook under it (the co-op tests' own). */
internal object NoHook : LockNative {
    /**
     * NoHook holds nothing, returns -1 from go and false from install, and ignores every other
     * call. The lock logic therefore runs with no game under it.
     */
    override fun held(): IntArray? = null
    override fun go(id: Int) = -1
    override fun setActive(on: Boolean) {}
    override fun install() = false
    override fun uninstall() {}
    override fun cancel() {}
}
