package com.garromex.app.companion.coop

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetSocketAddress
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The [CoopLan] over NsdManager: advertises and discovers the
 * "_pdcoop._tcp" service, whose TXT records carry a [CoopLanRecord].
 *
 * Every NsdManager call is guarded: a failure is logged and ends the
 * round instead of crashing. Found services wait in a queue and are
 * resolved one at a time.
 */
class NsdCoopLan(context: Context) : CoopLan {
    private val manager: NsdManager? =
        try {
            // With no NsdManager, every register, browse and resolve step returns without doing
            // anything.
            context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
        } catch (e: RuntimeException) {
            // Only the exception class is logged.
            coopLog("lan: no NSD: ${e.javaClass.simpleName}")
            null
        }

    /** Guards every mutable field below. */
    private val lock = Any()

    private var listener: CoopLan.Listener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var registration: NsdManager.RegistrationListener? = null

    /** The peer found under each resolved service name. */
    private val keyByName = HashMap<String, CoopPeerId>()

    /** Raised on every start, stop and failure: callbacks from an older round do nothing. */
    private var generation = 0
    private var self: CoopPeerId? = null
    private var port = 0
    private var userData: String? = null
    private val queue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    /** Identity of the in-flight resolve, for the watchdog below. */
    private var resolveId = 0

    private var resolvingName: String? = null

    /** `onServiceLost` arrived while this name was resolving: its result is dead. */
    private var resolvingLost = false

    /** Runs the resolve timeouts. */
    private val watchdog: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "garromex-coop-lan").apply { isDaemon = true }
        }

    override fun start(
        self: CoopPeerId,
        port: Int,
        userData: String?,
        listener: CoopLan.Listener,
    ) {
        // Runs before the new state is set, so the old round's listeners are released and its
        // callbacks become stale.
        stop() // a new round replaces any previous one, callbacks included
        val gen: Int
        synchronized(lock) {
            generation += 1
            gen = generation
            this.self = self
            this.port = port
            this.userData = userData
            this.listener = listener
        }
        register(gen)
        browse(gen)
    }

    override fun setUserData(userData: String?) {
        val gen: Int
        synchronized(lock) {
            // synchronized is inline, so this return leaves setUserData.
            if (listener == null) return // no active round
            this.userData = userData
            gen = generation
        }
        // Re-register to publish the new TXT records.
        unregister()
        register(gen)
    }

    override fun stop() {
        synchronized(lock) {
            // Raised first so callbacks from the old round already in flight see a stale
            // generation and do nothing.
            generation += 1
            self = null
            listener = null
            queue.clear()
            resolving = false
            keyByName.clear()
        }
        unregister()
        // Taken and cleared under the lock, so concurrent stops pass a given listener to
        // stopServiceDiscovery at most once.
        val discovery = synchronized(lock) {
            this.discovery.also { this.discovery = null }
        }
        if (discovery != null) {
            guard("stop discovery") { manager?.stopServiceDiscovery(discovery) }
        }
    }

    /** Unregisters the current advertisement, if any. */
    private fun unregister() {
        val registration = synchronized(lock) {
            // Taken and cleared under the lock, so a registration is unregistered at most once.
            this.registration.also { this.registration = null }
        } ?: return
        guard("unregister") { manager?.unregisterService(registration) }
    }

    private fun register(gen: Int) {
        val manager = manager ?: return
        val (own, port, userData) =
            synchronized(lock) {
                // The round may have ended between the caller reading gen and this point.
                if (gen != generation) return
                val own = self ?: return
                Triple(own, port, userData)
            }
        guard("register") {
            val info =
                NsdServiceInfo().apply {
                    serviceName = CoopLanRecord.nameFor(own)
                    serviceType = "_pdcoop._tcp"
                    this.port = port
                    CoopLanRecord.encode(own, userData).forEach { (key, value) ->
                        setAttribute(key, value)
                    }
                }
            val registration =
                object : NsdManager.RegistrationListener {
                    override fun onRegistrationFailed(
                        info: NsdServiceInfo,
                        errorCode: Int,
                    ) {
                        coopLog("lan: register failed $errorCode")
                    }

                    override fun onUnregistrationFailed(
                        info: NsdServiceInfo,
                        errorCode: Int,
                    ) {
                        coopLog("lan: unregister failed $errorCode")
                    }

                    override fun onServiceRegistered(info: NsdServiceInfo) {}

                    override fun onServiceUnregistered(info: NsdServiceInfo) {}
                }
            synchronized(lock) {
                // A round that ended meanwhile must not store its listener over a newer one. Being
                // inlined, this return leaves register without calling registerService.
                if (gen != generation) return
                // Stored before registerService so that stop or setUserData can unregister it.
                this.registration = registration
            }
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
        }
    }

    private fun browse(gen: Int) {
        val manager = manager ?: return
        guard("browse") {
            val discovery =
                object : NsdManager.DiscoveryListener {
                    override fun onStartDiscoveryFailed(
                        serviceType: String,
                        errorCode: Int,
                    ) {
                        coopLog("lan: discovery failed $errorCode")
                    }

                    override fun onStopDiscoveryFailed(
                        serviceType: String,
                        errorCode: Int,
                    ) {
                        coopLog("lan: stop discovery failed $errorCode")
                    }

                    override fun onDiscoveryStarted(serviceType: String) {}

                    override fun onDiscoveryStopped(serviceType: String) {}

                    override fun onServiceFound(info: NsdServiceInfo) {
                        guard("service found") { enqueue(gen, info) }
                    }

                    override fun onServiceLost(info: NsdServiceInfo) {
                        guard("service lost") {
                            val lost =
                                synchronized(lock) {
                                    // Returns from this lambda only, so guard treats a stale
                                    // callback as completed.
                                    if (gen != generation) return@guard
                                    queue.removeAll { it.serviceName == info.serviceName }
                                    // A resolve in flight for this name must not report it.
                                    if (resolving && resolvingName == info.serviceName) {
                                        resolvingLost = true
                                    }
                                    // Only names that were resolved and reported produce a lost
                                    // event. A service lost while it is still queued is simply
                                    // dropped.
                                    keyByName.remove(info.serviceName)?.let { peer ->
                                        listener?.let { peer to it }
                                    }
                                }
                            // Notify outside the lock.
                            lost?.let { (peer, listener) ->
                                notify("lost") { listener.lost(peer) }
                            }
                        }
                    }
                }
            synchronized(lock) {
                if (gen != generation) return
                this.discovery = discovery
            }
            manager.discoverServices(
                "_pdcoop._tcp",
                NsdManager.PROTOCOL_DNS_SD,
                discovery,
            )
        }
    }

    private fun enqueue(
        gen: Int,
        info: NsdServiceInfo,
    ) {
        val queued =
            synchronized(lock) {
                if (gen != generation) return
                val ownName = self?.let(CoopLanRecord::nameFor)
                // Skip our own advertisement and anything that isn't a co-op service.
                if (info.serviceName == ownName || !info.serviceName.startsWith("pdco-")) {
                    return
                }
                queue.add(info)
            }
        // next does nothing while another resolve is in flight. This service is picked up when
        // that one finishes.
        if (queued) next(gen)
    }

    private fun next(gen: Int) {
        val manager = manager ?: return
        val info: NsdServiceInfo
        val id: Int
        synchronized(lock) {
            // Only one resolve is in flight at a time. Later services wait in the queue until done
            // releases it.
            if (gen != generation || resolving) return
            info = queue.poll() ?: return
            resolving = true
            resolvingName = info.serviceName
            resolvingLost = false
            resolveId += 1
            id = resolveId
        }
        // A resolve that never calls back would stall the queue:
        // after the deadline we give up on it and move on.
        watchdog.schedule({ done(gen, id, "timed out") }, RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        try {
            manager.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(
                        info: NsdServiceInfo,
                        errorCode: Int,
                    ) = done(gen, id, "failed $errorCode")

                    override fun onServiceResolved(info: NsdServiceInfo) {
                        guard("resolved") {
                            // A null attribute map is decoded as empty; a record that does not
                            // decode is not reported.
                            val decoded = CoopLanRecord.decode(info.attributes ?: emptyMap())
                            val host = info.host
                            val listener =
                                synchronized(lock) {
                                    if (gen == generation &&
                                        id == resolveId &&
                                        !resolvingLost
                                    ) {
                                        this@NsdCoopLan.listener
                                    } else {
                                        null
                                    }
                                }
                            // A port outside 0..65535 would make InetSocketAddress throw, and port
                            // 0 is not a reachable endpoint, so only 1..65535 is reported.
                            if (decoded != null && host != null &&
                                info.port in 1..65535 &&
                                listener != null
                            ) {
                                val (peer, game) = decoded
                                val self = synchronized(lock) { this@NsdCoopLan.self }
                                // Compares the decoded id as well as the name checked in enqueue.
                                // A record that carries our own id under another name is not
                                // reported.
                                if (peer != self) {
                                    synchronized(lock) {
                                        keyByName[info.serviceName] = peer
                                    }
                                    notify("found") {
                                        listener.found(
                                            peer,
                                            game,
                                            listOf(
                                                InetSocketAddress(host, info.port).toCoopEndpoint()
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                        // Called even when nothing was reported (bad record, no host, stale
                        // round), so the queue always moves on to the next service.
                        done(gen, id, null)
                    }
                },
            )
        } catch (e: RuntimeException) {
            coopLog("lan: resolve failed: ${e.javaClass.simpleName}")
            synchronized(lock) {
                generation += 1
                self = null
                listener = null
                queue.clear()
                resolving = false
            }
            done(gen, id, null)
        }
    }

    private fun done(
        gen: Int,
        id: Int,
        problem: String?,
    ) {
        synchronized(lock) {
            // Only the resolve this call belongs to can release the queue.
            if (gen != generation || id != resolveId || !resolving) return
            resolving = false
        }
        problem?.let { coopLog("lan: resolve $it") }
        next(gen) // outside the lock, like every call that can enter callbacks
    }

    /** Runs a listener callback; a throw from it is logged, not propagated. */
    private inline fun notify(
        what: String,
        block: () -> Unit,
    ) {
        try {
            // Only RuntimeException is caught; other throwables still propagate.
            block()
        } catch (e: RuntimeException) {
            coopLog("lan: listener $what threw: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Runs an NsdManager step. If it throws, the failure is logged and,
     * except for "stop discovery" and "unregister", the round ends.
     * Returns `true` if the block completed and `false` if it failed.
     */
    private inline fun guard(
        what: String,
        block: () -> Unit,
    ): Boolean {
        try {
            block()
            return true
        } catch (e: RuntimeException) {
            coopLog("lan: $what failed: ${e.javaClass.simpleName}")
            // Teardown steps leave the state alone.
            if (what == "stop discovery" || what == "unregister") return false
            synchronized(lock) {
                generation += 1
                self = null
                listener = null
                queue.clear()
                resolving = false
            }
            return false
        }
    }

    private companion object {
        /** Time allowed for one resolve. */
        const val RESOLVE_TIMEOUT_MS = 10_000L
    }
}
