package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.data.FlyTargets
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The in-game menu's menu state, backend free: it never touches the emulator, the system, or
 * the app, only the input that flows in and the callbacks that flow out. [QuickMenu] draws it
 * and forwards input; the app fires what it reports. The whole machine, trigger, dismissal,
 * wheel, the flat-list sub-picks, and the aim paths, lives here.
 *
 * [trigger] and [aim] enter from any context; [aim] stands in for the menu's selection pad and
 * does nothing while a flat list is up, where the face buttons call [key]. While open, [key]
 * reports every key as handled.
 */
class QuickMenuState {
    /** Bumped on every open, close, or back. */
    var visit: Long = 0
        private set

    /** Whether the menu is open. */
    var open by mutableStateOf(false)
        private set

    /** Set when an open menu closes instantly; cleared on open. */
    var gone by mutableStateOf(false)
        private set

    /** Quick menu settings: ring layout and tile labels. */
    var ring by mutableStateOf(false)
    var labels by mutableStateOf(true)

    /** The ring's item positions as turns; evenly spaced when its size doesn't match [items]. */
    internal var ringTurns: FloatArray = FloatArray(0)

    /** The laid-out tile size, [IntSize.Zero] until known. */
    internal var tileSize by mutableStateOf(IntSize.Zero)

    /** False when there is no room for the ring; [aim] is ignored then. */
    internal var ringRoom = true

    /** The highlighted item in [items]. */
    var index by mutableIntStateOf(0)
        private set

    /** While any of these is set a flat list is showing: [flyIds] for [fly], [repels], or a two-choice [confirm]. */
    var fly by mutableStateOf<FlyTargets?>(null)
    var repels by mutableStateOf<List<Int>?>(null)
    var confirm by mutableStateOf<QuickAction?>(null)

    var pickIndex by mutableIntStateOf(0)
        private set

    var items: List<QuickAction> = emptyList()

    /** Non-null reason disables the item. */
    var blocked: (QuickAction) -> String? = { null }

    var repelKinds: List<Int> = emptyList()

    internal var flyIds: List<Int> = emptyList()

    var onRun: (QuickAction) -> Unit = {}
    var onFly: (Int, FlyTargets) -> Unit = { _, _ -> }
    var onRepel: (Int) -> Unit = {}

    /** Called when an open menu closes. */
    var onClose: () -> Unit = {}

    /** Called when [aim] moves the cursor. */
    var onAimMove: () -> Unit = {}

    private val listing get() = fly != null || repels != null || confirm != null
    /**
     * At least 1, so the cursor wrap never takes mod 0 on an empty list.
     */
    private val listSize get() = (if (confirm != null) 2 else if (fly != null) flyIds.size else repels?.size ?: 0).coerceAtLeast(1)

    /** Opens or closes the menu on a press. */
    fun trigger(pressed: Boolean) {
        if (!pressed) return
        // Opening always starts on the main items, never inside a stale flat list.
        if (open) close() else { ++visit; open = true; gone = false; fly = null; repels = null; confirm = null }
    }

    /** Closes the menu; [instant] marks an open menu as [gone] right away. */
    fun close(instant: Boolean = false) {
        val was = open
        ++visit
        // Only a menu that was open can be marked gone.
        if (instant && was) gone = true
        open = false
        fly = null; repels = null; confirm = null
        // Closing an already closed menu does not report a close.
        if (was) onClose()
    }

    /** B in a flat list: leaves it for the main items. */
    fun back() {
        ++visit
        fly = null; repels = null; confirm = null
    }

    /** Given a key shaped selection, list pick if a submenu is up, else iterate and select items. True while open. */
    fun key(key: MenuKey): Boolean {
        if (!open) return false
        if (listing) {
            when (key) {
                MenuKey.UP -> pickIndex = (pickIndex - 1).mod(listSize)
                MenuKey.DOWN -> pickIndex = (pickIndex + 1).mod(listSize)
                // Toggles between the two confirm rows, 0 and 1.
                MenuKey.LEFT, MenuKey.RIGHT -> if (confirm != null) pickIndex = 1 - pickIndex
                MenuKey.A -> pick()
                MenuKey.B -> back()
                else -> {}
            }
        } else {
            // At least 1, so an empty item list never takes mod 0.
            val n = items.size.coerceAtLeast(1)
            when (key) {
                MenuKey.UP, MenuKey.LEFT -> index = (index - 1).mod(n)
                MenuKey.DOWN, MenuKey.RIGHT -> index = (index + 1).mod(n)
                MenuKey.A -> activate()
                MenuKey.B, MenuKey.START -> close()
                else -> {}
            }
        }
        // Keys with no action here still count as handled while open.
        return true
    }

    /**
     * The aim: moves the ring cursor to the item nearest the (x, y) direction. Inside the centre
     * dead zone it changes nothing. False when the ring isn't taking aim.
     */
    fun aim(x: Float, y: Float): Boolean {
        if (!open || !ring || !ringRoom || listing || items.isEmpty()) return false
        // Inside the dead zone the aim counts as taken but the cursor stays put.
        if (sqrt(x * x + y * y) < AIM_DEAD) return true
        val n = items.size
        // Turn 0 points up (negative y) and grows clockwise; (1, 0) gives atan2(1, 0) = PI/2, so
        // 0.25. The mod maps negative angles into [0, 1).
        val turn = (atan2(x, -y) / (PI * 2)).toFloat().mod(1f)
        // Falls back to even spacing; for 4 items that is 0, 0.25, 0.5, 0.75.
        val turns = ringTurns.takeIf { it.size == n } ?: FloatArray(n) { it.toFloat() / n }
        // Distance wraps around the ring: turns 0.95 and 0.05 are 0.1 apart, not 0.9.
        val best = turns.indices.minByOrNull { i ->
            val d = abs(turns[i] - turn); min(d, 1 - d)
        } ?: 0
        if (best != index) { index = best; onAimMove() }
        return true
    }

    /** Selects and activates the [i]th item. */
    fun tap(i: Int) {
        index = i
        activate()
    }

    /** Picks the [i]th row of the open submenu. */
    fun tapPick(i: Int) {
        pickIndex = i
        pick()
    }

    /** Resets the cursor when it is past the end of [items]. */
    internal fun clamp() {
        // A cursor past the end goes back to the first item, not the last.
        if (index >= items.size) index = 0
    }

    /**
     * The ids are set before [fly], so the list shows with its rows and cursor already in place.
     */
    internal fun startFly(targets: FlyTargets, ids: List<Int>) {
        flyIds = ids
        pickIndex = 0
        fly = targets
    }

    private fun pick() {
        // Only one flat list is live; each branch returns so no later list is checked. The menu
        // closes before the callback runs.
        confirm?.let { action -> if (pickIndex == 0) { close(instant = true); onRun(action) } else back(); return }
        // An out-of-range row does nothing and leaves the list up.
        fly?.let { targets -> flyIds.getOrNull(pickIndex)?.let { close(instant = true); onFly(it, targets) }; return }
        repels?.let { kinds -> kinds.getOrNull(pickIndex)?.let { close(instant = true); onRepel(it) } ; return }
    }

    private fun activate() {
        val item = items.getOrNull(index) ?: return
        if (blocked(item) != null) return
        when {
            // Fly keeps the menu open.
            item == QuickAction.FLY -> onRun(item)
            // Soft reset starts with the second choice highlighted.
            item == QuickAction.SOFT_RESET -> { pickIndex = 1; confirm = item }
            item == QuickAction.HEAL -> { pickIndex = 0; confirm = item }
            item == QuickAction.REPEL && repelKinds.size > 1 -> { pickIndex = 0; repels = repelKinds }
            // A single repel kind fires at once; with none, nothing happens and the menu stays
            // open.
            item == QuickAction.REPEL -> repelKinds.firstOrNull()?.let { close(); onRepel(it) }
            else -> { close(); onRun(item) }
        }
    }

    private companion object {
        /** Radius of the centre dead zone for [aim]. */
        const val AIM_DEAD = 0.5f
    }
}
