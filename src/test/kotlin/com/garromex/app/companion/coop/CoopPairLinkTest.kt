package com.garromex.app.companion.coop

import com.garromex.app.Prefs
import com.garromex.app.companion.data.save.Gen3SaveFormat
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.data.save.putU16
import com.garromex.stubs.CoopRelayStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Two app sides, each a [CoopEndpointSession] wired as [CoopSession] wires it (own co-op folder,
 * own device key), pair through the relay stand-in and then talk over the paired game link.
 */
@RunWith(RobolectricTestRunner::class)
class CoopPairLinkTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay = CoopRelayStub()
    private val sides = ArrayList<CoopEndpointSession>()

    @After
    fun stop() {
        sides.forEach(::letGo)
        relay.close()
    }

    private fun side(name: String): Pair<CoopEndpointSession, Path> {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val (session, dir) = coopSide(tmp, name) { CoopEndpointOptions(CoopRelay.effective(prefs.coopRelayUrl, ""), prefs.coopRelayOnly) }
        sides.add(session)
        return session to dir
    }

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A stored pairing whose last ticket is not a ticket stays listed without it; a field of the wrong type sets the file aside. */
    @Test
    fun aPairingWithABadLastTicketIsKeptWithoutItAndAWrongTypedFieldSetsTheFileAside() {
        val file = tmp.newFolder("pairs").toOkioPath() / "pairs.json"
        val partner = CoopPartner(CoopPeerId("ab".repeat(32)), "ANN", 1, true, CoopSaveId(1, 2, ByteArray(8) { 0xBB.toByte() }))
        assertTrue(CoopPairs(file).add(CoopPair(CoopSaveId(3, 4, ByteArray(8)), "MAY", partner, "junk", 0L)))
        assertEquals(listOf(null), CoopPairs(file).all().map { it.lastTicket })
        val json = file.toFile()
        json.writeText(json.readText().replace("\"partnerFemale\":true", "\"partnerFemale\":\"yes\""))
        assertEquals(emptyList<CoopPair>(), CoopPairs(file).all())
        assertTrue((file.parent!! / "pairs.json.bad").toFile().isFile)
    }

    @Test
    fun twoSidesPairThroughTheRelayAndTheirGameLinkCarriesAMessage() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.coopRelayUrl = relay.url
        prefs.coopRelayOnly = true
        val (host, hostDir) = side("host")
        val (guest, guestDir) = side("guest")
        val hostSave = emeraldSave(tmp, "may.sav", byteArrayOf(0xC7.toByte(), 0xBB.toByte(), 0xD3.toByte()), 0x1111)
        val guestSave = emeraldSave(tmp, "ash.sav", byteArrayOf(0xBB.toByte(), 0xCD.toByte(), 0xC2.toByte()), 0x2222)
        val hostId = CoopSaveId.read(hostSave)!!
        val guestId = CoopSaveId.read(guestSave)!!

        // The Link Partner page's pick: the save's identity, the pairing handle, then open on the worker.
        host.usePairingSave(hostSave, EMERALD_COOP_SHA1)
        val hostPairing = host.pairing()
        host.afterStart { hostPairing.open(hostId) }
        val ticket = await("the host's invite") { (hostPairing.step.value as? CoopPairing.Step.Inviting)?.ticket }
        // The guest came through the invite link (CoopLinkActivity parses it): its pick joins the ticket.
        guest.usePairingSave(guestSave, EMERALD_COOP_SHA1)
        val guestPairing = guest.pairing()
        guest.afterStart {
            guestPairing.open(guestId)
            guestPairing.join(CoopInvite.parse(CoopInvite.link(ticket))!!)
        }

        // Each side read the other's HELLO over the Noise channel; both confirm.
        await("the host's confirm") { hostPairing.step.value as? CoopPairing.Step.Confirm }
        await("the guest's confirm") { guestPairing.step.value as? CoopPairing.Step.Confirm }
        hostPairing.accept()
        guestPairing.accept()
        val hostPair = await("the host's pair") { (hostPairing.step.value as? CoopPairing.Step.Paired)?.pair }
        val guestPair = await("the guest's pair") { (guestPairing.step.value as? CoopPairing.Step.Paired)?.pair }
        assertEquals(guestId, hostPair.partner.save)
        assertEquals(hostId, guestPair.partner.save)
        // Each stored the other in pairs.json in its own co-op folder.
        assertEquals(listOf(guestId), CoopPairs(hostDir / "pairs.json").all().map { it.partner.save })
        assertEquals(listOf(hostId), CoopPairs(guestDir / "pairs.json").all().map { it.partner.save })
        host.releasePairing()
        guest.releasePairing()

        // The game screen's start on each side: look the save up, decide, start the link for its pair.
        val got = LinkedBlockingQueue<CoopMessage>()
        val listen = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            guest.link.messages.collect { got.add(it) }
        }
        try {
            for ((side, save) in listOf(host to hostSave, guest to guestSave)) {
                val decision = runBlocking { side.lookupGame(EMERALD_COOP_SHA1, save) }.decide(false)
                assertEquals(null, decision.reason)
                side.startForGame(decision)
            }
            await("the host's link") { host.link.state.value as? CoopState.Connected }
            await("the guest's link") { guest.link.state.value as? CoopState.Connected }
            assertTrue(host.link.send(0x0100, byteArrayOf(7, 8, 9)))
            val message = got.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no co-op message")
            assertEquals(0x0100, message.type)
            assertArrayEquals(byteArrayOf(7, 8, 9), message.payload)
        } finally {
            listen.cancel()
        }
    }
}

/** One app side, a [CoopEndpointSession] wired as [CoopSession] wires it (own co-op folder, own device key), over [transport]. */
internal fun coopSide(
    tmp: TemporaryFolder,
    name: String,
    transport: () -> CoopTransport = { androidCoopTransport(bindLoopback = true) },
    options: () -> CoopEndpointOptions,
): Pair<CoopEndpointSession, Path> {
    val dir = tmp.newFolder(name).toOkioPath() / "coop"
    return CoopEndpointSession(transport, { dir }, { "1.7.1-beta.2" }, { CoopIdentity.secretKey(dir, JvmCoopCrypto) },
        { OkHttpRelayConnector() }, options) to dir
}

/** Ends a side's game and pairing and waits for its worker to have done so. */
internal fun letGo(side: CoopEndpointSession) {
    side.stopGame()
    side.releasePairing()
    val done = LinkedBlockingQueue<Unit>()
    side.afterStart { done.add(Unit) }
    done.poll(10, TimeUnit.SECONDS)
}

/** An Emerald save whose trainer is [name] (Gen 3 letters, A = 0xBB) with [trainerId]. */
internal fun emeraldSave(tmp: TemporaryFolder, file: String, name: ByteArray, trainerId: Int): Path {
    val bytes = Gen3TestSaves.blankSave(Gen3SaveFormat.forGameCode("BPEE")!!) { b ->
        ByteArray(8) { name.getOrElse(it) { 0xFF.toByte() } }.copyInto(b, 0)
        putU16(b, 10, trainerId)
    }
    return tmp.newFile(file).apply { writeBytes(bytes) }.toOkioPath()
}
