/*
 * Drives CoopPresence one frame at a time with a fake Core and a fake Link. The Core supplies this
 * player's position array and records every partner placement. The Link decodes each update that
 * is sent. The clock is a local variable that the test moves forward by 16 ms before each frame.
 * The test checks three things: when own updates go out, that a received update is placed, and
 * that the partner is cleared once the link is removed.
 */
package com.garromex.app

import com.garromex.app.companion.data.coop.CoopPresenceLink
import com.garromex.app.companion.data.coop.PartnerPlacement
import com.garromex.app.companion.data.coop.PresenceCodec
import com.garromex.app.companion.data.coop.PresenceUpdate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The partner presence on the frame loop, as the game screen runs it for a co-op pair. */
class CoopPresenceTest {
    /**
     * The test swaps in a new own array to move the player. Every call to place is recorded,
     * including null, which marks the partner as cleared.
     */
    private class Core(var own: IntArray) : PartnerCore {
        val placed = mutableListOf<PartnerPlacement?>()
        override fun place(p: PartnerPlacement?) { placed += p }
        override fun self(): IntArray = own
        override fun setArt(art: ByteArray?) {}
    }

    private class Link : CoopPresenceLink {
        val sent = mutableListOf<PresenceUpdate>()
        /**
         * The !! makes any update that does not decode fail the test at once.
         */
        override fun send(bytes: ByteArray) { sent += PresenceCodec.decode(bytes)!! }
        override val received: Flow<ByteArray> = emptyFlow()
    }

    @Test
    fun ownPresenceGoesOutAtOnceOnAMapChangeAndThePartnerShowsOnlyWhileLinked() {
        var now = 10_000L
        // valid, map 3.5, fine x/y, facing, mode, step
        val core = Core(intArrayOf(1, 3, 5, 100, 200, 1, 0, 0))
        val artFor = mutableListOf<Boolean>()
        // The art callback records the flag it is given on each request and returns one byte. The
        // test uses this to check how often art was fetched, and for which flag.
        val presence = CoopPresence(core, { now }) { female, _ -> artFor += female; ByteArray(1) }
        val link = Link()
        presence.link = link
        presence.onFrame(true)
        now += 16; presence.onFrame(true)
        // The first frame sends an update. The second, 16 ms later with nothing changed, sends
        // nothing.
        assertEquals(1, link.sent.size)
        // Only the map number changes, from 5 to 6. The next frame sends at once, even though only
        // 16 ms have passed since the last update.
        core.own = intArrayOf(1, 3, 6, 100, 200, 1, 0, 0)
        now += 16; presence.onFrame(true)
        assertEquals(listOf(5, 6), link.sent.map { it.mapNum })

        // The partner is on map 3.6 at fineX 120. On the next frame this is placed, and art is
        // requested exactly once, with true.
        presence.onReceived(PresenceCodec.encode(PresenceUpdate(now, true, true, 3, 6, 120, 200, 2, 0, 0, 0)))
        now += 16; presence.onFrame(true)
        assertEquals(120, core.placed.last()?.fineX)
        assertEquals(listOf(true), artFor)

        // Once the link is null, the next frame places null, which removes the partner.
        presence.link = null
        presence.onFrame(true)
        assertNull(core.placed.last())
    }
}
