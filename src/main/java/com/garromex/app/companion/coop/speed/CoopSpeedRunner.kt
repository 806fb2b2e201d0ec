package com.garromex.app.companion.coop.speed

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the speed-sync controller's lifecycle across a link's up/down.
 *
 * It builds the controller, collects its inbound frames and forwards button hits. [scope] must outlive any one link.
 *
 * It also carries [hook], the speed controller the controller is attached to.
 */
class CoopSpeedRunner(private val scope: CoroutineScope) {

    private val _speed = MutableStateFlow<CoopSpeed?>(null)
    val speed: StateFlow<CoopSpeed?> = _speed.asStateFlow()

    private var job: Job? = null

    /**
     * The speed hook. When it reports a shared speed, speed controls are routed through co-op (see [takes]).
     *
     * Setting it detaches the previous hook and attaches the current [CoopSpeed], if any.
     */
    var hook: CoopSpeedHook? = null
        set(value) {
            // Re-setting the same hook keeps it attached; a replaced hook is cleared so it never
            // holds a stale controller.
            if (field !== value) field?.speed = null
            field = value
            value?.speed = _speed.value
        }

    /** Bring speed-sync online for the session, tearing down any controller from a prior link first. */
    fun start(link: CoopLink, pair: CoopPair, clock: () -> Long, battleBusy: () -> Boolean) {
        // Closes inline, so the prior link's controller is closed before one is built on the new
        // link.
        stop { it() }
        val controller = CoopSpeed(
            link,
            pair.ownSave.key,
            pair.partner.save.key,
            clock,
            battleBusy,
        )
        _speed.value = controller
        hook?.speed = controller
        // Frames are collected in the long-lived scope; stop cancels this job so an old link's
        // frames never outlive it.
        job = scope.launch { link.messages.collect { controller.onMessage(it) } }
    }

    /** Tear online down, closing the link-backed controller. [closeOn] decides where the close runs. */
    fun stop(closeOn: (() -> Unit) -> Unit) {
        job?.cancel()
        job = null
        // Nothing running: only the job is cleared, so repeated stop calls are harmless.
        val controller = _speed.value ?: return
        _speed.value = null
        hook?.speed = null
        closeOn { controller.close() }
    }

    /**
     * Route a speed-control press through co-op.
     *
     * Returns false when the hook has no shared speed; otherwise the event is consumed, and when a controller
     * exists, the link is connected and the press opens the picker, [open] is called with the controller.
     */
    fun takes(control: SpeedControl, pressed: Boolean, connected: Boolean, open: (CoopSpeed) -> Unit): Boolean {
        // No shared speed: the press is not consumed.
        if (hook?.shared == null) return false
        val controller = _speed.value
        // Linked is passed as true, so any press opens the picker; releases are consumed without
        // effect.
        if (controller != null && connected && SpeedControlRoute.opensPicker(control, pressed, true)) {
            open(controller)
        }
        return true
    }
}
