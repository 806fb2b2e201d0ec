package com.garromex.app.wii

import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.PbrReader
import kotlin.concurrent.thread

/**
 * Steers Battle Revolution's battle menus by reading the game's memory and pressing pad buttons.
 *
 * @param hold sets the held button bits as a whole; 0 releases everything.
 */
internal class PbrBattleInput(
    private val memory: MemoryReader,
    private val hold: (bits: Int) -> Unit,
    private val pointerOff: () -> Unit,
    /**
     * The game's frame counter. Defaults to an estimate from uptime at 60 frames per second.
     */
    private val frames: () -> Long = { android.os.SystemClock.uptimeMillis() * 60 / 1000 },
) : com.garromex.app.companion.BattleInput {

    override val canSwitch: Boolean get() = true

    /** The action or move slot the game's cursor was last seen on; -1 when it isn't on one. */
    @Volatile
    private var cursor: Int = -1

    override val menuCursor: Int get() = cursor

    @Volatile
    private var steering: Boolean = false

    override val busy: Boolean get() = steering

    /** Refreshes [menuCursor] from the game's memory. */
    fun poll() {
        // Any failure reading memory leaves the cursor at -1 rather than throwing out of the poll.
        cursor = runCatching { cursorNow() }.getOrDefault(-1)
    }

    // -- the game's own cursor -------------------------------------------------------------

    /** The focused entry of the current menu, counted from 1; 0 when it can't be read. */
    private fun focus(): Int =
        runCatching { PbrReader.focus(memory) + 1 }.getOrDefault(0)

    /** The game's current menu state; -1 when it can't be read. */
    private fun selection(): Int =
        runCatching { PbrReader.selection(memory) }.getOrDefault(-1)

    private fun cursorNow(): Int {
        val sat = focus()
        val state = selection()
        // State 3 is the move menu, counted from 0 here; state 1 is the action menu.
        return when {
            // Focus 0 (unreadable) and anything past 4 are excluded, so focus 1..4 becomes move
            // slot 0..3.
            state == 3 && sat in 1..4 -> sat - 1
            // Focus 1, 2 and 3 map to actions 0, 2 and 3. Any other focus gives -1.
            state == 1 -> ACTION_OF_FOCUS[sat] ?: -1
            else -> -1
        }
    }

    // ---- actions ------------------------------------------------------------

    override fun selectAction(actionIndex: Int) {
        // Action 1 has no focus entry, so it is ignored like any other unknown index.
        val target = FOCUS_OF_ACTION[actionIndex] ?: return
        steer("action $actionIndex") {
            waitFor(1) && pick(1, target, ACTION_PLACES)
        }
    }

    override fun selectMove(moveIndex: Int) {
        if (moveIndex !in 0..3) return
        steer("move $moveIndex") {
            // From the action menu, open the move menu first.
            (selection() != 1 || pick(1, 1, ACTION_PLACES)) &&
                waitFor(3) && pick(3, moveIndex + 1, MOVE_PLACES)
        }
    }

    override fun back() {
        steer("back") {
            press(2)
            true
        }
    }

    override fun switchTo(personality: Long) {
        steer("switch") {
            // Outside the action menu and state 9 the switch sends the mon out, which is waited for.
            val fromBag = selection() != 1 && selection() != 9
            // From the action menu, pick Switch first.
            (selection() != 1 || pick(1, 2, ACTION_PLACES)) &&
            // Wait for the party screen.
            waitUntil { lastMenu() == 30 && (selection() == 9 || partyScreen()) } &&
                run {
                    // The index is -1 when no party member has that personality or the party can't
                    // be read.
                    val mon = runCatching {
                        PbrReader.read(memory).party.indexOfFirst { it.personality == personality }
                    }.getOrDefault(-1)
                    // The party screen's slot for that party member.
                    val slot = runCatching { PbrReader.partyOrder(memory).indexOf(mon) }.getOrDefault(-1)
                    // Focus counts from 1, so party slot 0 is focus 1. A missing member or slot
                    // ends the job without pressing anything.
                    mon >= 0 && slot >= 0 &&
                        walk(slot + 1, PARTY_PLACES) { lastMenu() == 30 } &&
                        confirm(slot + 1) { lastMenu() != 30 } &&
                        walk(1, SUBMENU_PLACES) { lastMenu() != 30 } &&
                        // A send-out is done once the chosen mon is on the field.
                        if (fromBag) confirm(1, SEND_OUT_FRAMES) { outPersonality() == personality }
                        else confirm(1) { selection() != 9 }
                }
        }
    }

    private fun partyScreen(): Boolean =
        runCatching { PbrReader.partyScreen(memory) }.getOrDefault(false)

    // The first field mon's personality, or 0 when it can't be read.
    private fun outPersonality(): Long = runCatching {
        PbrReader.read(memory).battleMons[0].personality
    }.getOrDefault(0L)

    // The -1 on failure never equals 30, so a failed read counts as being off the party screen.
    private fun lastMenu(): Int = runCatching { PbrReader.lastMenu(memory) }.getOrDefault(-1)

    /**
     * Polls [ready] until it holds, for at most [gameFrames] game frames or [WAIT_CAP_MS] of
     * wall time, and returns its last answer.
     */
    private fun waitUntil(gameFrames: Int = WAIT_FRAMES, ready: () -> Boolean): Boolean {
        // At the default 60 frames per second, 240 frames is about 4 s. The 15 s cap only matters
        // if frames stall.
        val start = frames()
        val cap = android.os.SystemClock.uptimeMillis() + WAIT_CAP_MS
        // The clock cap ends the wait if the frame counter stops advancing.
        while (frames() - start < gameFrames && android.os.SystemClock.uptimeMillis() < cap) {
            // Polls every 50 ms.
            if (ready()) return true; android.os.SystemClock.sleep(50)
        }
        // A condition that turns true exactly as the limits run out still counts as ready.
        return ready()
    }

    /** Moves the cursor towards [target] while [on] holds; true once the focus is there. */
    private fun walk(target: Int, places: Map<Int, Pair<Float, Int>>, on: () -> Boolean): Boolean {
        val land = places[target] ?: return false
        // Each press moves one cell, so a target that can't be reached ends in false after 16
        // presses.
        repeat(16) {
            if (!on()) return false
            val sat = focus()
            if (sat == target) return true
            // An unreadable focus (0) has no place, so this presses up.
            press(direction(places[sat], land))
        }
        return false
    }

    /**
     * Presses confirm and waits for [left], up to three times, as long as the focus stays on
     * [target].
     */
    private fun confirm(target: Int, frames: Int = CONFIRM_FRAMES, left: () -> Boolean): Boolean =
        repeat(3) {
            press(1)
            if (waitUntil(frames, left)) return true
            // The focus moved without [left] holding, so confirming again would pick a different
            // entry.
            if (focus() != target) return false
        }.let { false }

    /** The D-pad bit leading from one grid cell to another; up when the current cell is unknown. */
    private fun direction(at: Pair<Float, Int>?, to: Pair<Float, Int>): Int = when {
        // Rows are matched before columns. In the action menu, going from focus 2 (0, row 1) to
        // focus 1 (0.5, row 0) presses up, and from 2 to 3 presses right.
        at == null || to.second < at.second -> 128  // up
        to.second > at.second -> 256                // down
        to.first < at.first -> 512                  // left
        else -> 1024                                // right
    }

    /** Runs [job] on its own thread; ignored while another one is running. */
    private fun steer(what: String, job: () -> Boolean) {
        // A request made while a job runs is dropped, not queued.
        if (steering) return
        steering = true
        thread(name = "garromex-wii-steer") {
            try {
                // The pointer is turned off before any button press.
                pointerOff()
                job()
            } finally {
                // All buttons are released even when the job fails or throws. [busy] stays true
                // until the cursor is refreshed.
                hold(0)
                poll()
                steering = false
            }
        }
    }

    /** Waits for the game to reach menu [state]. */
    private fun waitFor(state: Int): Boolean = waitUntil { selection() == state }

    /** Walks menu [menu] to [target] and confirms it. */
    private fun pick(menu: Int, target: Int, places: Map<Int, Pair<Float, Int>>) =
        walk(target, places) { selection() == menu } && confirm(target) { selection() != menu }

    /** Holds [bits] briefly, then releases and pauses. */
    private fun press(bits: Int) {
        // Each press takes about 150 ms: 60 ms held, then 90 ms released.
        hold(bits)
        android.os.SystemClock.sleep(60)
        hold(0)
        android.os.SystemClock.sleep(90)
    }

    private companion object {
        const val TAG = "garromex/wii"

        /** Game frames a wait lasts by default. */
        const val WAIT_FRAMES = 240

        /** Wall-clock limit on any wait. */
        const val WAIT_CAP_MS = 15_000L

        /** Game frames to wait for a confirm press to take effect. */
        const val CONFIRM_FRAMES = 120

        /** Game frames to wait for a switched-in mon to reach the field. */
        const val SEND_OUT_FRAMES = 420

        /** Most cursor moves a walk makes. */
        const val MAX_STEPS = 16

        // How long a press is held, and the pause after it.
        const val HOLD_MS = 60L
        const val GAP_MS = 90L

        /** Action menu entries as (column, row), keyed by focus. */
        val ACTION_PLACES = mapOf(1 to (0.5f to 0), 2 to (0f to 1), 3 to (1f to 1))

        // Action index to the action menu's focus value, and back.
        val FOCUS_OF_ACTION = mapOf(0 to 1, 2 to 2, 3 to 3)
        /**
         * Inverse of FOCUS_OF_ACTION: focus 1→0, 2→2, 3→3.
         */
        val ACTION_OF_FOCUS = FOCUS_OF_ACTION.entries.associate { it.value to it.key }

        /** Move menu entries as (column, row): two columns, two rows. */
        val MOVE_PLACES = mapOf(1 to (0f to 0), 2 to (1f to 0), 3 to (0f to 1), 4 to (1f to 1))

        /** Party screen slots as (column, row): two columns, three rows. */
        val PARTY_PLACES = (1..6).associateWith { ((it - 1) % 2).toFloat() to (it - 1) / 2 }

        /** The party submenu's entries, in one row. */
        val SUBMENU_PLACES = mapOf(1 to (0f to 0), 2 to (1f to 0), 3 to (2f to 0))
    }
}
