package com.garromex.app

import com.garromex.app.companion.data.coop.CoopBattleChannel
import com.garromex.app.companion.data.coop.CoopBattleMsg
import com.garromex.app.companion.data.coop.CoopBattleWire
import com.garromex.app.companion.data.coop.CoopCore
import com.garromex.app.companion.data.coop.CoopHostUi
import com.garromex.app.companion.data.coop.CoopIdentity
import com.garromex.app.companion.data.coop.CoopJoinRules
import com.garromex.app.companion.data.coop.CoopLinkEngine
import com.garromex.app.companion.data.coop.CoopLinkEnv
import com.garromex.app.companion.data.coop.CoopLinkFlow
import com.garromex.app.companion.data.coop.CoopPartnerUi
import com.garromex.app.companion.data.coop.MemoryCatchStore
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CoopJoinPromptState
import com.garromex.app.companion.ui.CoopOverlayState
import com.garromex.app.companion.ui.MenuKey

/**
 * Puente entre el canal de batalla y el [CoopLinkFlow] del motor.
 * Los mensajes del canal pasan al emu thread con un emu.post y guarda de
 * stopping (salvo el LinkBlock, que va directo al flow).
 *
 * [beforeFrame]/[afterFrame] corren en el emu thread.
 * Las posiciones y la historia se miran cada 250 ms.
 */
internal class CoopBattleGlue(
    private val core: CoopCore,
    private val channel: CoopBattleChannel,
    private val emu: CoopEmu,
    private val clock: () -> Long,
    val ui: CoopOverlayState,
    private val env: CoopGlueEnv,
    private val translate: (String) -> String = { tr(it) },
    /** Holgura que [stopNow] le da al emu thread para cortarse solo. */
    private val stopWaitMs: Long = 2500,
    private val linkEngine: CoopLinkEngine,
) : CoopFrameHook {

    val busy get() = flow.busy
    /** Lectura para la puerta del loadstate. */
    fun loadStateBlocked() = busy

    val flow: CoopLinkFlow

    private val hostUi = object : CoopHostUi {
        override fun asking(partner: String, secondsLeft: Int) { ui.hostWait = partner to secondsLeft }
        override fun linkWait(secondsLeft: Int) { ui.linkWait = env.partnerName() to secondsLeft }
        override fun notice(text: String) = ui.showNotice(translate(text))
        override fun clear() { ui.hostWait = null; ui.linkWait = null }
    }
    private val partnerUi = object : CoopPartnerUi {
        override fun prompt(offer: CoopBattleMsg.Offer, secondsLeft: Int) {
            joinState.hostName = env.partnerName()
            joinState.kind = offer.kind
            // Kind 1 never has two trainers, and a trainerB of 0 means there is none.
            joinState.twoTrainers = offer.kind != 1 && offer.trainerB != 0
            // Foes are rebuilt only for a new battleId. Repeated prompts for the same offer just
            // refresh the timer.
            if (joinBattle != offer.battleId) {
                joinBattle = offer.battleId
                // Si falta algún título de entrenador, la lista de rivales
                // queda vacía.
                val ids = listOf(offer.trainerA, offer.trainerB).filter { it != 0 }
                // Kind 1 always shows no foes.
                joinState.foes = if (offer.kind == 1) emptyList()
                                 else ids.map { env.trainerTitle(it) }.takeIf { null !in it }
                                     ?.filterNotNull() ?: emptyList()
            }
            joinState.secondsLeft = secondsLeft
            // Mismo objeto que el seteado: la reasignación detecta el alta
            // con cursor fresco; cambiar solo el timer no lo resetea.
            if (ui.join !== joinState) {
                joinState.cursorJoin = true
                ui.join = joinState
            }
        }
        override fun linkWait(secondsLeft: Int) { ui.linkWait = env.partnerName() to secondsLeft }
        override fun notice(text: String) = ui.showNotice(translate(text))
        override fun clear() { ui.join = null; ui.linkWait = null }
    }

    private val joinState = CoopJoinPromptState()
    private val linkEnv = object : CoopLinkEnv {
        override fun selfReady() = ready
        override fun foeSpecies() = env.foeSpecies()
        override fun party(): List<ByteArray> = env.hostParty()
        override fun partnerName(): String = env.partnerName()
        override fun identity(): CoopIdentity = env.identity()
        override fun storyAt(): CoopJoinRules.StoryAt = env.storyAt()
        override fun playTogetherOnly() = env.playTogetherOnly()
        override fun pairKey(): String = env.pairKey()
        override fun log(text: String) = env.log(text)
    }

    // Mensajes que no se pudieron decodificar; solo se loguean los primeros.
    private var undecoded = 0

    private var ready = false
    private var storyNow = 0
    private var lastStatus = -1000L
    private var sentFree = false
    private var sentReady = false
    private var sentStory = 0

    // This block must stay below hostUi, partnerUi, joinState and linkEnv, because property
    // initializers run in declaration order and moving it above would hand null objects to the
    // flow.
    init {
        flow = CoopLinkFlow(
            core, linkEngine, channel, clock, hostUi, partnerUi, { env.beforeSave() }, linkEnv,
            store = env.catchStore() ?: MemoryCatchStore())
        ui.onJoin = { emu.post { flow.answerPrompt(true) } }
        ui.onDecline = { emu.post { flow.answerPrompt(false) } }
        ui.onCancelAsk = { emu.post { flow.cancelAsking() } }
    }

    @Volatile private var linkUp = false
    private var busyNow = false
    @Volatile private var stopping = false
    @Volatile private var stopOk = true  // último resultado de stopNow
    private var joinBattle = 0
    // A start of -1000 with the 1000 ms threshold lets the first probe run at once.
    private var lastProbe = -1000L
    // A start of -250 with the 250 ms threshold makes the first frame read the positions
    // immediately.
    private var lastSpots = -250L

    /** Cambio de estado del canal: el flow lo procesa desde el emu thread. */
    fun onLinkState(connected: Boolean) {
        linkUp = connected
        emu.post { if (!stopping) flow.linkChanged(connected) }
    }

    /** Receptor del canal. El LinkBlock va directo al flow; el resto pasa
     *  por el emu thread. */
    fun onReceived(type: Int, payload: ByteArray) {
        val msg = CoopBattleWire.decode(type, payload)
        if (msg == null) {
            // The counter keeps growing, but only the first five drops are logged.
            if (++undecoded <= 5)
                env.log("battle message dropped: type 0x${type.toString(16)} size ${payload.size}")
            return
        }
        // LinkBlock skips the emu.post hop and the stopping guard, so it reaches the flow on the
        // channel's thread even during a stop.
        if (msg is CoopBattleMsg.LinkBlock) { flow.onMessage(msg); return }
        emu.post { if (!stopping) flow.onMessage(msg) }
    }

    override fun beforeFrame(keys: Int): Int? {
        // While stopping, the flow is not driven: a battle still in progress returns null instead
        // of the keys, and otherwise the keys pass through unchanged.
        if (stopping) return if (busy) null else keys
        val now = clock()
        if (now - lastSpots >= 250) {
            lastSpots = now
            flow.mySpot = env.mySpot()
            flow.partnerSpot = env.partnerSpot()
            flow.range = env.range
            val story = env.storyAt()
            // A beaten story is sent as 0.
            storyNow = if (story.beaten) 0 else story.eventId
        }
        status(now)
        flow.beforeFrame()
        syncGuards()
        return keys
    }

    override fun afterFrame() {
        if (stopping) return
        flow.afterFrame()
    }

    /** Con el canal conectado, manda el status (libre, listo, historia) cuando
     *  cambia o cada segundo. Mientras el compañero está libre, sondea el
     *  install del motor cada segundo. */
    private fun status(now: Long) {
        // Resetting lastStatus to -1000 makes the first status after a reconnect go out at once,
        // since the elapsed time is then at least 1000 ms.
        if (!channel.connected) { lastStatus = -1000L; return }
        val atBattle = busy
        val free = !atBattle && core.partnerFree()
        if (free && now - lastProbe >= 1_000) {
            lastProbe = now
            val was = ready
            // The install is probed only while the partner is free and no battle is running.
            // Otherwise ready keeps its last result.
            ready = linkEngine.install()
            if (ready != was) env.log("install probe: ready $was -> $ready (${linkEngine.refused()})")
        }
        // Ready is never reported during a battle.
        val mustBattle = ready && !atBattle
        if (free != sentFree || mustBattle != sentReady || storyNow != sentStory ||
            now - lastStatus >= 1_000) {
            lastStatus = now; sentFree = free; sentReady = mustBattle; sentStory = storyNow
            val (type, payload) = CoopBattleWire.encode(
                CoopBattleMsg.Status(free, mustBattle, storyNow))
            channel.send(type, payload)
        }
    }

    /** Aplica las guardas de batalla según el flow y avisa a [env] cuando
     *  cambia el estado de ocupado. */
    private fun syncGuards() {
        CoopGuards.hold(CoopGuards.Hold.BATTLE, flow.holdGame)
        val battle = busy
        // States stay blocked while the flow is armed, not only while it is busy.
        CoopGuards.blockStates(CoopGuards.StateBlock.BATTLE, battle || flow.armed)
        // busyChanged fires only on transitions.
        if (battle != busyNow) { busyNow = battle; env.busyChanged(battle) }
    }

    /**
     * Detiene el flow entre frames, esperando al emu thread hasta [stopWaitMs].
     * Devuelve false si la detención falló, o si el emu thread no respondió
     * con una batalla en curso.
     */
    fun stopNow(): Boolean {
        // A second call does not stop again; it returns the result of the first one.
        if (stopping) return stopOk
        stopping = true
        // Busy is sampled before the stop work runs, so a timeout counts as a failure only if a
        // battle was running when the stop began.
        val hot = busy
        val work = {
            try {
                flow.stopNow()
                clearOverlays()
                syncGuards()
            } catch (e: Throwable) {
                stopOk = false
                env.log("stop failed: $e")
            }
        }
        if (!emu.runBetweenFrames(stopWaitMs, work)) {
            if (hot) stopOk = false
            env.log("stop: the emu thread did not answer")
        }
        return stopOk
    }

    /** Reanuda y le pasa al flow el estado actual del link: un cambio
     *  ocurrido mientras estaba detenido se ignoró. */
    fun resume() {
        stopping = false
        stopOk = true
        // onLinkState changes that arrived while stopping were dropped by the guard, so the latest
        // value is resent here.
        val up = linkUp
        emu.post { if (!stopping) flow.linkChanged(up) }
    }

    /** Limpia overlays y guardas de batalla propias. */
    fun release() {
        clearOverlays()
        CoopGuards.hold(CoopGuards.Hold.BATTLE, false)
        CoopGuards.blockStates(CoopGuards.StateBlock.BATTLE, false)
        // Free is reported only if busy had been reported before.
        if (busyNow) { busyNow = false; env.busyChanged(false) }
    }

    private fun clearOverlays() { ui.join = null; ui.hostWait = null; ui.linkWait = null }

    /** Pasa la tecla al overlay si la toma; si no, false. */
    fun takeKey(k: MenuKey) = if (!stopping && ui.takesKeys) ui.key(k) else false
}
