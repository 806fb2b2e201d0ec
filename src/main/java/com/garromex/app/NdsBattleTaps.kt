/*
 * Turns battle commands into timed touch sequences on the lower screen, replayed one frame at a
 * time. A caller queues a plan of steps through one of the command methods, onState reports the
 * current battle state, and tick is called once per frame to press or release through the touch
 * callback and to advance the plan. Only one plan runs at a time: new requests are dropped while a
 * plan is pending or input is held. All plan state is guarded by lock, so tick and the command
 * methods can run on different threads.
 */
package com.garromex.app

class NdsBattleTaps(private val touch: (down: Boolean, x: Int, y: Int) -> Unit) {

    class Layout(
        val actions: List<Pair<Int, Int>>,
        val moves: List<Pair<Int, Int>>,
        val cancel: Pair<Int, Int>,
        val partySlots: List<Pair<Int, Int>>? = null,
        val shift: Pair<Int, Int>? = null,
        val partySettle: Int = PARTY_SETTLE,
        val screenBack: Pair<Int, Int>? = null
    )

    private sealed class Step {
        class Tap(val x: Int, val y: Int, val frames: Int = TAP_FRAMES, val gap: Int = GAP_FRAMES) : Step()
        class Wait(val frames: Int) : Step()
        /**
         * Phase 0 waits up to timeout ticks for the state to appear, and giving up clears the
         * whole plan; phase 1 then needs the state to hold for settle ticks in a row, and any
         * change drops back to phase 0 with the count restarted.
         */
        class WaitFor(val state: Int, val settle: Int = SETTLE_FRAMES, val timeout: Int = WAIT_FRAMES) : Step()
        /**
         * Checked once, when it reaches the head of the queue, and its steps run only if the state
         * still matches at that moment.
         */
        class IfStill(val state: Int, val then: List<Step>) : Step()
    }

    @Volatile private var state = 0
    @Volatile private var stateFrames = 0
    /**
     * stateFrames counts the ticks spent in the current state; only a real change resets it, so
     * repeated reports of the same state keep the count.
     */
    fun onState(state: Int): Unit = synchronized(lock) {
        if (state != this.state) stateFrames = 0
        this.state = state
    }

    @Volatile var layout: Layout = GEN4

    private val steps = ArrayDeque<Step>()
    private val lock = Any()
    private var frames = 0
    private var phase = 0
    private var held = false

    val busy: Boolean
        get() = synchronized(lock) { steps.isNotEmpty() }

    fun selectAction(index: Int) =
        layout.actions.getOrNull(index)?.let { (x, y) -> queue(listOf(Step.Tap(x, y))) }

    /**
     * Outside state 3 the plan first taps actions[0] and waits for state 3 to settle; in state 3
     * the move is tapped directly.
     */
    fun selectMove(index: Int) {
        val lay = layout
        val (x, y) = lay.moves.getOrNull(index) ?: return
        val tap = Step.Tap(x, y)
        queue(
            if (state == 3) listOf(tap)
            else listOf(Step.Tap(lay.actions[0].first, lay.actions[0].second), Step.WaitFor(3), tap)
        )
    }

    /**
     * Returns silently if the layout lacks party slots or a shift target. The guard waits 60 ticks
     * and replays the slot and shift taps only if the state is still 5.
     */
    fun switchTo(place: Int) {
        val lay = layout
        val slot = lay.partySlots?.getOrNull(place) ?: return
        val shift = lay.shift ?: return
        val confirm = listOf(
            Step.Tap(slot.first, slot.second),
            Step.Wait(SHIFT_FRAMES),
            Step.Tap(shift.first, shift.second)
        )
        val guard = listOf(
            Step.Wait(SWITCH_CHECK_FRAMES),
            Step.IfStill(5, confirm)
        )
        val into = if (state == 5) emptyList()
        else listOf<Step>(Step.Tap(lay.actions[2].first, lay.actions[2].second))
        queue(into + Step.WaitFor(5, lay.partySettle) + confirm + guard, party = true)
    }

    /**
     * The screen tap is delayed until partySettle ticks have passed in the state; for example,
     * partySettle 60 with stateFrames 20 queues Wait(40) before the press. Layouts without
     * screenBack do nothing in states 4 and 5.
     */
    fun back() {
        val lay = layout
        val state = this.state
        when (state) {
            3 -> lay.cancel.let { (cx, cy) -> queue(listOf(Step.Tap(cx, cy))) }
            4, 5 -> {
                val target = lay.screenBack ?: return
                val press = Step.IfStill(state, listOf(Step.Tap(target.first, target.second)))
                val into = lay.partySettle - stateFrames
                queue(if (into > 0) listOf(Step.Wait(into), press) else listOf(press), screen = state)
            }
        }
    }

    /**
     * Holding drops any plan, and it releases the touch first if a plan was running so no press is
     * left down.
     */
    fun setHeld(on: Boolean) = synchronized(lock) {
        held = on
        if (on) {
            if (steps.isNotEmpty()) touch(false, 0, 0)
            steps.clear(); frames = 0; phase = 0
        }
    }

    fun cancel() = synchronized(lock) {
        if (steps.isNotEmpty()) touch(false, 0, 0)
        steps.clear(); frames = 0; phase = 0
    }

    /**
     * Without screen the plan is accepted in state 2 or 3, or in state 5 for party plans; with
     * screen the state must equal it exactly.
     */
    private fun queue(plan: List<Step>, party: Boolean = false, screen: Int? = null): Unit = synchronized(lock) {
        if (held || steps.isNotEmpty()) return
        val viable = when (screen) {
            null -> state == 2 || state == 3 || (party && state == 5)
            else -> state == screen
        }
        if (!viable) return
        steps.addAll(plan)
        frames = 0; phase = 0
    }

    /**
     * With the defaults a Tap presses on ticks 0 to 2, releases on tick 3 and advances after tick
     * 4. stateFrames keeps counting while held.
     */
    fun tick(): Unit = synchronized(lock) {
        if (stateFrames < Int.MAX_VALUE) stateFrames++
        if (held) return
        val step = steps.firstOrNull() ?: return
        when (step) {
            is Step.Tap -> {
                if (frames < step.frames) touch(true, step.x, step.y)
                else if (frames == step.frames) touch(false, 0, 0)
                if (++frames >= step.frames + step.gap) next()
            }
            is Step.Wait -> if (++frames >= step.frames) next()
            is Step.WaitFor -> when (phase) {
                0 -> if (state == step.state) { phase = 1; frames = 0 }
                     else if (++frames >= step.timeout) { steps.clear(); frames = 0; phase = 0 }
                else -> if (state != step.state) { phase = 0; frames = 0 }
                     else if (++frames >= step.settle) next()
            }
            is Step.IfStill -> {
                // The step removes itself first, then pushes its steps onto the front in reverse,
                // so they run in their listed order before the rest of the plan.
                next()
                if (state == step.state) for (s in step.then.asReversed()) steps.addFirst(s)
            }
        }
    }

    private fun next() {
        if (steps.isNotEmpty()) steps.removeFirst()
        frames = 0; phase = 0
    }

    companion object {
        private const val TAP_FRAMES = 3
        private const val GAP_FRAMES = 2
        private const val SETTLE_FRAMES = 4
        private const val WAIT_FRAMES = 120
        private const val SHIFT_FRAMES = 12
        private const val SWITCH_CHECK_FRAMES = 60
        private const val PARTY_SETTLE = 60

        val GEN4 = Layout(
            actions = listOf(128 to 90, 40 to 170, 215 to 170, 128 to 170),
            moves = listOf(64 to 42, 192 to 42, 64 to 113, 192 to 113),
            cancel = 128 to 175,
            partySlots = listOf(64 to 23, 192 to 23, 64 to 71, 192 to 71, 64 to 119, 192 to 119),
            shift = 128 to 80,
            partySettle = 60
        )

        // The Gen 4 layout plus a touch target for backing out of a party submenu.
        val HEARTGOLD = Layout(
            actions = GEN4.actions,
            moves = GEN4.moves,
            cancel = GEN4.cancel,
            partySlots = GEN4.partySlots,
            shift = GEN4.shift,
            screenBack = 236 to 172
        )

        // Action and move buttons sit elsewhere; the party screen reuses the Gen 4 targets.
        val GEN5 = Layout(
            actions = listOf(128 to 80, 30 to 172, 222 to 172, 128 to 178),
            moves = listOf(63 to 56, 191 to 56, 63 to 104, 191 to 104),
            cancel = 230 to 175,
            partySlots = GEN4.partySlots,
            shift = GEN4.shift,
            partySettle = 75
        )

        /**
         * Codes that match no prefix fall back to GEN4.
         */
        fun layoutFor(gameCode: String): Layout = when {
            gameCode.startsWith("IR") || gameCode == "IMWE" -> GEN5
            gameCode.startsWith("IPK") || gameCode.startsWith("IPG") -> HEARTGOLD
            else -> GEN4
        }
    }
}
