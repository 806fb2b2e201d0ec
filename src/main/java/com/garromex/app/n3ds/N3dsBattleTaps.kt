package com.garromex.app.n3ds

/**
 * Drives the 3DS battle menu from companion buttons by synthesising taps on the bottom touch
 * screen. Each tap is confirmed against the live guest battle-menu state (2 = command select,
 * 3 = move select) and resent when the menu doesn't change. Runs on one background thread;
 * [busy] reports a run in progress.
 */
class N3dsBattleTaps(
    /** Live guest battle-menu state reader. */
    private val state: () -> Int,
    /** Injects the touch: `touch(true, x, y)` = press, `touch(false, 0, 0)` = release. */
    private val touch: (Boolean, Int, Int) -> Unit,
    /** Touch points for the active title (see [forTitle]). */
    private val layout: Layout = XY,
) {

    /** Bottom-screen touch points: the four command buttons, the four move buttons and cancel. */
    class Layout(val actions: List<Pair<Int, Int>>, val moves: List<Pair<Int, Int>>, val cancel: Pair<Int, Int>)

    /** Whether a run is currently executing (drives button enable / anti-double-fire). */
    val busy: Boolean get() = worker?.isAlive == true

    /** Tap command button [index] until the command menu is left. */
    fun selectAction(index: Int) {
        // An index outside the layout does nothing and starts no run.
        val at = layout.actions.getOrNull(index) ?: return
        run {
            tapUntilLeft(at, fromState = 2)
        }
    }

    /** Select move [index] (0–3). From the command screen, enter the move menu first (command 0),
     *  then tap the chosen move button — both steps confirm-and-retry against the live state. */
    fun selectMove(index: Int) {
        val at = layout.moves.getOrNull(index) ?: return
        run {
            // Already in the move menu skips entering it, so only the move tap is sent.
            if (state() != 3) {
                tapUntilLeft(layout.actions[0], fromState = 2)
                // If the move menu doesn't appear within WAIT_MS, the run ends without tapping a
                // move.
                if (!waitFor(3)) return@run
            }
            tapUntilLeft(at, fromState = 3)
        }
    }

    /** From the move menu, tap [Layout.cancel] until the move menu is left. */
    fun back() {
        if (state() == 3) run {
            tapUntilLeft(layout.cancel, fromState = 3)
        }
    }

    /** Run [steps] on the single background worker; ignored while busy or outside the command/move
     *  menus. A failure mid-run releases the touch. */
    private fun run(steps: () -> Unit) {
        // One run at a time: a request while busy is dropped, not queued.
        if (busy) return
        val s = state()
        if (s != 2 && s != 3) return
        // Releasing on failure keeps a thrown step, such as an interrupted sleep, from leaving the
        // screen pressed.
        worker = Thread({ runCatching(steps).onFailure { touch(false, 0, 0) } }, "garromex-n3ds-battle")
            .also { it.start() }
    }

    /** One tap: press, hold briefly, release, then pause before the next step. */
    private fun tap(at: Pair<Int, Int>) {
        touch(true, at.first, at.second)
        Thread.sleep(TAP_MS)
        touch(false, 0, 0)
        Thread.sleep(GAP_MS)
    }

    /** Tap [at] until the state machine leaves [fromState]. After each tap the state is polled for up
     *  to [RETRY_MS]; the tap is resent at most [RETRIES] times. */
    private fun tapUntilLeft(at: Pair<Int, Int>, fromState: Int) {
        // Up to three taps; worst case about 3 × (110 + 60 + 700) = 2610 ms before giving up
        // silently.
        repeat(RETRIES + 1) {
            tap(at)
            val deadline = System.currentTimeMillis() + RETRY_MS
            while (System.currentTimeMillis() < deadline) {
                // Any state other than fromState ends the retries, not just the expected next
                // menu.
                if (state() != fromState) return
                Thread.sleep(POLL_MS)
            }
        }
    }

    /** Poll until the state machine reads [want] or [WAIT_MS] elapses; then a short settle so the
     *  guest finishes rendering before the next tap. */
    private fun waitFor(want: Int): Boolean {
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            // The settle pause applies only on success; a timeout returns at once.
            if (state() == want) { Thread.sleep(SETTLE_MS); return true }
            Thread.sleep(POLL_MS)
        }
        return false
    }

    /**
     * Volatile so busy, read on the caller's thread, sees the worker set by the last run.
     */
    @Volatile
    private var worker: Thread? = null

    companion object {
        /**
         * Worst case for one tapUntilLeft depends on TAP_MS, GAP_MS, RETRY_MS and RETRIES
         * together.
         */
        private const val TAP_MS = 110L         // press→release hold
        private const val GAP_MS = 60L         // pause after release
        private const val WAIT_MS = 3000L      // ceiling for a menu transition
        private const val SETTLE_MS = 250L     // let the new menu finish rendering after it arrives
        private const val POLL_MS = 30L        // how often to read the guest state
        private const val RETRIES = 2          // resends if a tap doesn't leave the menu
        private const val RETRY_MS = 700L      // how long to wait for the menu to change after a tap

        /** Pokémon X / Y. */
        val XY = Layout(
            actions = listOf(160 to 100, 42 to 212, 282 to 212, 160 to 220),
            moves = listOf(76 to 67, 241 to 67, 76 to 129, 241 to 129),
            cancel = 294 to 217,
        )

        /** Pokémon Omega Ruby / Alpha Sapphire share the X / Y layout. */
        val ORAS = XY

        /** Pokémon Sun / Moon. */
        val SM = Layout(
            actions = listOf(280 to 115, 35 to 170, 35 to 80, 160 to 222),
            moves = listOf(240 to 50, 240 to 100, 240 to 150, 240 to 200),
            cancel = 15 to 222,
        )

        /** The layout for [titleId], XY by default. */
        fun forTitle(titleId: Long): Layout = when (titleId) {
            // Any title not listed here falls back to the XY layout.
            N3dsCart.POKEMON_OR_USA, N3dsCart.POKEMON_AS_USA -> ORAS
            N3dsCart.POKEMON_SUN_USA, N3dsCart.POKEMON_MOON_USA -> SM
            N3dsCart.POKEMON_X_USA, N3dsCart.POKEMON_Y_USA -> XY
            N3dsCart.POKEMON_X_LEGACY, N3dsCart.POKEMON_Y_LEGACY -> XY
            else -> XY
        }
    }


}
