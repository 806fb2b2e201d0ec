package com.garromex.app.companion.coop

import com.garromex.app.Prefs
import com.garromex.stubs.CoopRelayStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoopRelayPairTest {
    private val relay = CoopRelayStub()
    private val open = ArrayList<CoopTransport>()

    @After
    fun stop() {
        open.forEach { it.close() }
        relay.close()
    }

    private fun <T> await(transport: CoopTransport, what: (CoopEvent) -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            val e = transport.poll()
            if (e == null) Thread.sleep(10) else what(e)?.let { return it }
        }
        throw AssertionError("no such event")
    }

    private fun endpoint(url: String): CoopTransport =
        androidCoopTransport(bindLoopback = true).also {
            open.add(it)
            assertEquals(0, it.start(JvmCoopCrypto.randomBytes(32), url, true))
        }

    @Test
    fun twoEndpointsMeetThroughTheRelayAndExchangeAFrame() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.coopRelayUrl = relay.url
        val url = CoopRelay.effective(prefs.coopRelayUrl, "")!!

        val host = endpoint(url)
        host.setPolicy(emptySet(), true, null)
        val ticket = await(host) { (it as? CoopEvent.Ready)?.ticket }
        val guest = endpoint(url)
        assertEquals(0, guest.connect(CoopInvite.parse(CoopInvite.link(ticket))!!))

        // The guest's Noise handshake reaches the host through the invite room; the stranger waits
        // for approval until the host accepts it.
        val seen = await(host) { it as? CoopEvent.Connected }
        assertTrue(seen.pending)
        host.accept(seen.peer)
        val hostId = await(guest) { (it as? CoopEvent.Connected)?.peer }
        assertEquals(host.endpointId(), hostId)

        assertTrue(guest.send(hostId, byteArrayOf(1, 2, 3)))
        val frame = await(host) { it as? CoopEvent.Frame }
        assertEquals(guest.endpointId(), frame.peer)
        assertArrayEquals(byteArrayOf(1, 2, 3), frame.bytes)
        // Both met in the one invite room.
        assertEquals(1, relay.roomsJoined.toSet().size)
    }

    @Test
    fun aRoomHostedInTheLobbyIsFoundByItsCode() {
        val host = CoopLobby(OkHttpRelayConnector(), relay.url)
        host.setHost(CoopLobby.Host("pdco" + "a".repeat(56), CoopLobbyWire.gameKey(EMERALD_COOP_SHA1), "MAY", listed = true))
        val end = System.currentTimeMillis() + 15_000
        while (host.state.value.code == null && System.currentTimeMillis() < end) Thread.sleep(10)
        val code = CoopLobbyWire.showCode(host.state.value.code!!)

        val guest = CoopLobby(OkHttpRelayConnector(), relay.url)
        val found = java.util.concurrent.LinkedBlockingQueue<CoopLobby.FindResult>()
        guest.find(code) { found.add(it) }
        guest.find("ZZZ-ZZZ") { found.add(it) }
        assertEquals(CoopLobby.FindResult.Found("pdco" + "a".repeat(56)), found.poll(15, java.util.concurrent.TimeUnit.SECONDS))
        assertEquals(CoopLobby.FindResult.NotFound, found.poll(15, java.util.concurrent.TimeUnit.SECONDS))
        host.close()
        guest.close()
    }
}
