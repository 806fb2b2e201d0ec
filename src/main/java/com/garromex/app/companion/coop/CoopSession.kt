/*
 * Keeps one shared coop endpoint session for the whole app and passes the UI's calls and state
 * reads straight through to it. The session is built with factory lambdas that read the bound
 * environment (context and prefs) only when they run. So `bind`, `pairing`, `unpair` or
 * `pairsList` must set that environment before the session calls any of those factories. The
 * transport's on/off callback takes or releases a Wi-Fi multicast lock held in this object.
 */
package com.garromex.app.companion.coop

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.garromex.app.Prefs
import okio.Path.Companion.toOkioPath
import java.io.File

/** App-wide facade over the shared coop endpoint session. */
object CoopSession {

    private data class Environment(
        val app: Context,
        val prefs: Prefs,
    )

    /**
     * Each binding call replaces this value, so the latest caller's context and prefs win. Reading
     * `environment` while it is still null throws IllegalStateException from `checkNotNull`.
     */
    @Volatile private var initialized: Environment? = null
    private val environment: Environment
        get() = checkNotNull(initialized)

    private fun coopDir() = File(environment.app.filesDir, "coop").toOkioPath()
    private var multicast: WifiManager.MulticastLock? = null

    /**
     * Neither the lambdas nor the `::coopDir` reference touch `environment` until invoked, so
     * creating this object needs no context.
     */
    private val session = CoopEndpointSession(
        { androidCoopTransport(lan = NsdCoopLan(environment.app)) },
        ::coopDir,
        { "1.7.1-beta.2" },
        { CoopIdentity.secretKey(coopDir(), JvmCoopCrypto) },
        { OkHttpRelayConnector() },
        {
            // Prefs are read again each time this runs, so a changed relay URL or relay-only flag
            // applies to the next options request.
            val prefs = environment.prefs
            CoopEndpointOptions(
                CoopRelay.effective(prefs.coopRelayUrl, ""),
                prefs.coopRelayOnly,
            )
        },
        { if (it) takeMulticast() else releaseMulticast() },
    )

    /** Binds the app environment and returns the shared session. */
    fun bind(
        context: Context,
        prefs: Prefs,
    ): CoopEndpointSession {
        initialized = Environment(context.applicationContext, prefs)
        return session
    }

    val link get() = session.link
    val relay get() = session.relay
    val lobby get() = session.lobby
    val lobbyAvailable get() = session.lobbyAvailable
    val gameOn get() = session.gameOn

    var roomListed
        get() = session.roomListed
        set(value) {
            session.roomListed = value
        }

    /**
     * Unlike `bind`, this builds a new Prefs from the application context and rebinds with it;
     * `unpair` and `pairsList` do the same.
     */
    fun pairing(context: Context): CoopPairing {
        initialized = Environment(context.applicationContext, Prefs(context.applicationContext))
        return session.pairing()
    }

    fun releasePairing() = session.releasePairing()
    fun usePairingSave(saveFile: File, romSha1: String?) =
        session.usePairingSave(saveFile.toOkioPath(), romSha1)

    fun afterStart(block: () -> Unit) = session.afterStart(block)
    fun findRoom(code: String, onResult: (CoopLobby.FindResult) -> Unit) =
        session.findRoom(code, onResult)

    fun refreshRooms() = session.refreshRooms()
    fun unpair(context: Context, save: CoopSaveId) {
        initialized = Environment(context.applicationContext, Prefs(context.applicationContext))
        session.unpair(save)
    }

    fun pairsList(context: Context): List<CoopPair> {
        initialized = Environment(context.applicationContext, Prefs(context.applicationContext))
        return session.pairsList()
    }

    internal fun previewState(state: CoopState) = session.previewState(state)

    internal fun mayBeRetailEmerald(code: String, size: Long): Boolean =
        CoopEndpointSession.mayBeRetailEmerald(code, size)
    fun gate(romSha1: String?, save: CoopSaveId?, paired: Boolean, cheatsLoaded: Boolean) =
        CoopEndpointSession.gate(romSha1, save, paired, cheatsLoaded)

    fun refusesCheats(turningOn: Boolean, coopOn: Boolean): Boolean =
        CoopEndpointSession.refusesCheats(turningOn, coopOn)

    fun cheatsForEngine(enabled: Boolean, coopOn: Boolean, text: () -> String): String =
        CoopEndpointSession.cheatsForEngine(enabled, coopOn, text)

    /** Holds a multicast lock while the transport is open, only on Wi-Fi. */
    private fun takeMulticast() {
        val app = environment.app
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val wifi = cm?.getNetworkCapabilities(cm.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            // On mobile data or with no active network, no lock is created at all.
            if (!wifi) return
            val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            multicast = wm.createMulticastLock("garromex-coop").apply {
                // With reference counting off, a single `release` frees the lock however many
                // times it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: RuntimeException) {
            // Only the exception's class name is logged, and coop carries on without the lock.
            coopLog("no multicast lock: ${e::class.simpleName}")
        }
    }

    private fun releaseMulticast() {
        // The lock is released only if still held, and any error is ignored so the field is always
        // cleared.
        try { multicast?.takeIf { it.isHeld }?.release() } catch (_: RuntimeException) {}
        multicast = null
    }
}
