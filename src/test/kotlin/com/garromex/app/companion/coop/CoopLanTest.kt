package com.garromex.app.companion.coop

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.garromex.app.waitFor
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/**
 * Link Partner on the local network: each side's transport advertises and browses `_pdcoop._tcp`
 * through [NsdCoopLan], as [CoopSession] builds it, with no relay. Robolectric's NsdManager records
 * registrations, browses and resolves but carries nothing between them: the test is the network
 * (mDNS), handing a registered service to the browsers and answering their resolve with loopback.
 */
@RunWith(RobolectricTestRunner::class)
class CoopLanTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val nsd: ShadowNsdManager = Shadow.extract(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val sides = ArrayList<CoopEndpointSession>()

    @After
    fun stop() = sides.forEach(::letGo)

    /** A side whose transport finds peers on the LAN; with no relay, the LAN and tickets are its only carriers. */
    private fun side(name: String): CoopEndpointSession =
        coopSide(tmp, name, { androidCoopTransport(lan = NsdCoopLan(app), bindLoopback = true) }) {
            CoopEndpointOptions(CoopRelay.effective("", ""), false)
        }.first.also { sides.add(it) }

    /** A side open for pairing with a fresh Emerald save of trainer [name]. */
    private fun opened(name: String, letters: ByteArray, trainerId: Int): Triple<CoopEndpointSession, CoopPairing, CoopSaveId> {
        val side = side(name)
        val save = emeraldSave(tmp, "$name.sav", letters, trainerId)
        side.usePairingSave(save, EMERALD_COOP_SHA1)
        val pairing = side.pairing()
        val id = CoopSaveId.read(save)!!
        side.afterStart { pairing.open(id) }
        return Triple(side, pairing, id)
    }

    /** What the network tells the browsers about [info], and the resolve it answers from [host]. */
    private fun announce(info: NsdServiceInfo, host: InetAddress = InetAddress.getLoopbackAddress()) {
        nsd.getDiscoveryListeners(CoopLanRecord.SERVICE_TYPE).orEmpty().forEach { it.onServiceFound(info) }
        waitFor { nsd.getResolveListeners(info).orEmpty().isNotEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = info.serviceName
            serviceType = info.serviceType
            port = info.port
            setHost(host)
            info.attributes.forEach { (k, v) -> setAttribute(k, v?.decodeToString()) }
        }
        nsd.getResolveListeners(info).orEmpty().toList().forEach { it.onServiceResolved(resolved) }
    }

    /** The service the side of [pairing] advertises (its name from its id, as in its invite), once its label is in it. */
    private fun advertised(pairing: CoopPairing): NsdServiceInfo {
        val key = NsdServiceInfo().apply { serviceType = CoopLanRecord.SERVICE_TYPE }
        waitFor {
            val ticket = (pairing.step.value as? CoopPairing.Step.Inviting)?.ticket ?: return@waitFor false
            key.serviceName = CoopLanRecord.nameFor(CoopTicket.decode(ticket)!!.peer)
            nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) }?.attributes?.containsKey("u") == true
        }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    }

    @Test
    fun aSideOpenForPairingIsFoundNearbyAndJoinedOverTheLan() {
        // One side at a time: Robolectric's NsdManager keeps its services and browses in plain static maps, which two
        // sides' threads registering or browsing at once could lose one of.
        val (_, hostPairing, hostId) = opened("may", byteArrayOf(0xC7.toByte(), 0xBB.toByte(), 0xD3.toByte()), 0x1111)
        val hostService = advertised(hostPairing)
        waitFor { nsd.getDiscoveryListeners(CoopLanRecord.SERVICE_TYPE).orEmpty().size == 1 }
        val (guest, guestPairing, guestId) = opened("ash", byteArrayOf(0xBB.toByte(), 0xCD.toByte(), 0xC2.toByte()), 0x2222)
        waitFor { nsd.getDiscoveryListeners(CoopLanRecord.SERVICE_TYPE).orEmpty().size == 2 }
        announce(hostService)

        // The guest's page lists the host under its trainer's name; a tap there joins it by its id alone.
        waitFor { (guestPairing.step.value as? CoopPairing.Step.Inviting)?.lan?.map { it.label } == listOf("MAY") }
        val nearby = (guestPairing.step.value as CoopPairing.Step.Inviting).lan.single()
        guest.afterStart { guestPairing.joinLan(nearby.peer) }
        // The only address the guest has for it is the one the LAN resolved: both read the other's HELLO over it.
        waitFor { hostPairing.step.value is CoopPairing.Step.Confirm && guestPairing.step.value is CoopPairing.Step.Confirm }
        assertEquals(guestId, (hostPairing.step.value as CoopPairing.Step.Confirm).partner.save)
        assertEquals(hostId, (guestPairing.step.value as CoopPairing.Step.Confirm).partner.save)
    }

    /** A nearby record whose id does not read (upper-case hex) is never listed; the next one resolved is. */
    @Test
    fun aServiceWhoseRecordDoesNotReadIsNotListed() {
        val (_, pairing, _) = opened("ash", byteArrayOf(0xBB.toByte(), 0xCD.toByte(), 0xC2.toByte()), 0x2222)
        waitFor { nsd.getDiscoveryListeners(CoopLanRecord.SERVICE_TYPE).orEmpty().isNotEmpty() }
        fun service(id: String, advertised: String) = NsdServiceInfo().apply {
            serviceName = CoopLanRecord.nameFor(CoopPeerId(id.lowercase()))
            serviceType = CoopLanRecord.SERVICE_TYPE
            port = 47321
            setAttribute("k", advertised)
            setAttribute("u", CoopPairing.LAN_PREFIX + "c7bbd3;4369")
        }
        announce(service("ab".repeat(32), "AB".repeat(32)))
        announce(service("cd".repeat(32), "cd".repeat(32)))
        waitFor { (pairing.step.value as? CoopPairing.Step.Inviting)?.lan?.isNotEmpty() == true }
        assertEquals(listOf(CoopPairing.LanEntry(CoopPeerId("cd".repeat(32)), "MAY")), (pairing.step.value as CoopPairing.Step.Inviting).lan)
    }
}
