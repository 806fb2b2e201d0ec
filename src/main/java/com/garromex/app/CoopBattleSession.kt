package com.garromex.app

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.data.coop.CoopLinkEngine
import com.garromex.app.companion.ui.MenuKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Ciclo de vida de la batalla coop: enlaza un [CoopBattleGlue] al link y al emulador
 * mientras haya link y el ROM sea el esperado; sin glue todo pasa sin cambios.
 */
class CoopBattleSession(
    private val clock: () -> Long,
    private val linkEngine: () -> CoopLinkEngine,
) {
    /** Se lee desde varios hilos sin sincronización. */
    @Volatile private var glue: CoopBattleGlue? = null
    private var scope: CoroutineScope? = null

    /**
     * With no glue, busy, loadStateBlocked, storyPending and takeKey all report false.
     */
    val busy: Boolean get() = glue?.busy == true
    fun loadStateBlocked(): Boolean = glue?.loadStateBlocked() == true
    fun storyPending(eventId: Int): Boolean = glue?.flow?.storyPending(eventId) == true

    /** Solo se engancha con el flag activo, un link presente y el ROM de SHA-1 conocido. */
    fun mayHook(romSha1: String?, flagOn: Boolean, link: CoopLink?): Boolean =
        flagOn && link != null && romSha1 == "f3ae088181bf583e55daf962a92bb46f4f1d07b7"

    /** Suelta la sesión anterior y, si procede, crea una nueva. Devuelve si quedó enganchada. */
    fun attach(app: CoopApp, link: CoopLink?, romSha1: String?): Boolean {
        // Any previous glue is released first, so at most one session is live at a time.
        detach(app)
        if (link == null || !mayHook(romSha1, app.coopOn, link)) return false
        val ch = CoopLinkChannel(link)
        val g = CoopBattleGlue(
            app.core(), ch, app.emu, clock, app.overlay, app.env, linkEngine = linkEngine())
        // SupervisorJob keeps one failing collector from cancelling the other. With Unconfined,
        // each collector starts on the calling thread until it first suspends.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        // Un mensaje que falla se descarta sin cortar la recepción.
        s.launch {
            // Each message carries the previous value alongside it. The pair is passed through
            // unchanged.
            ch.received.collect { (prev, msg) ->
                runCatching { g.onReceived(prev, msg) }
            }
        }
        // Solo se notifican los cambios de conectado/desconectado.
        s.launch {
            link.state.map { it is CoopState.Connected }.distinctUntilChanged()
                .collect { g.onLinkState(it) }
        }
        // The glue is assigned after both collectors start. The volatile write makes it visible to
        // the other threads that read it.
        scope = s; glue = g
        // The lambda reads busy on every call, so the guards track the current glue and see false
        // once it is gone.
        CoopGuards.battleActive = { busy }
        app.hook = g
        return true
    }

    /** Cancela las corrutinas, quita el hook de [app] si se da y libera el glue. */
    fun detach(app: CoopApp? = null) {
        // A second detach, or one with no session, does nothing.
        val g = glue ?: return
        // The field is cleared before release so that other threads stop reaching this glue
        // straight away.
        glue = null
        scope?.cancel(); scope = null
        if (app != null) app.hook = null
        g.release()
        CoopGuards.battleActive = { false }
    }

    /** Sin glue devuelve las teclas sin tocar. */
    fun beforeFrame(keys: Int): Int? {
        val g = glue ?: return keys
        return g.beforeFrame(keys)
    }

    fun afterFrame() { glue?.afterFrame() }

    /** Sin glue se puede parar siempre. */
    fun stopNow(): Boolean =
        glue?.stopNow() ?: true

    fun resume() { glue?.resume() }

    /** Devuelve si el glue consumió la tecla. */
    fun takeKey(k: MenuKey): Boolean = glue?.takeKey(k) == true
}
