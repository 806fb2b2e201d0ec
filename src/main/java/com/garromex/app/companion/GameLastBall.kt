package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.data.BattleBall
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.SnapshotView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okio.Path

/**
 * "Throw the ball used last battle": learns the ball thrown in battle by diffing the bag between
 * snapshots ([BattleBall]) and offers it again.
 *
 * The last-used ball is remembered per ROM key via [Prefs.lastBallFor].
 */
class GameLastBall(
    private val prefs: Prefs,
    private val snapshot: () -> SnapshotView,
    /** 0 means unavailable. */
    private val removeBagItem: () -> Long,
    /** Called just before [submit]. */
    private val handOver: () -> Unit,
    /** `(functions, item id, removeBagItem result)`. */
    private val submit: (BattleBall.Fns, Int, Long) -> Unit,
) {
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Monotonic: an in-flight scan for a previous ROM must not overwrite the current one's functions. */
    private var version = 0
    private var rom: Path? = null
    private var key = ""
    private var scanFor: NativeConfig? = null

    private var previousItems: List<ItemView>? = null

    private var functions by mutableStateOf<BattleBall.Fns?>(null)
    private var last by mutableStateOf<Int?>(null)
    private var enabled by mutableStateOf(prefs.lastBallButton)

    fun start(path: Path, romKey: String) = synchronized(lock) {
        // Invalidates any scan still running for the previous ROM.
        version++
        rom = path
        key = romKey
        // Cleared so the same config on a new ROM still triggers a fresh scan.
        scanFor = null
        functions = null
        previousItems = null
        // Restores the ball remembered for this ROM key, or null if none.
        last = prefs.lastBallFor(romKey)
        enabled = prefs.lastBallButton
    }

    fun set(on: Boolean) = synchronized(lock) {
        prefs.lastBallButton = on
        enabled = on
    }

    /** Tracks the bag across snapshots and starts the function scan when the config changes. */
    fun observe(view: SnapshotView, config: NativeConfig?): Unit = synchronized(lock) {
        val rom = rom ?: return
        // Disconnected or blocked snapshots neither start a scan nor replace the bag sample.
        if (!view.connected || view.blocked != null) return

        // A null config keeps the current functions; an unchanged config does not rescan.
        if (config != null && config != scanFor) {
            scanFor = config
            functions = null
            // Capture the bumped version; start, close or a newer config bumps it again, so a
            // slower scan's result is then dropped.
            val v = ++version
            scope.launch {
                val fns = BattleBall.find(rom, config.completeWhenChoseItem, config.battlerControllerFuncs)
                // Only the scan still matching the current version may publish its functions.
                synchronized(lock) { if (version == v) functions = fns }
            }
        }

        if (view.inBattle) {
            previousItems?.let { before ->
                BattleBall.thrown(before, view.items)?.let { ball ->
                    // Remember a newly thrown ball.
                    if (last == null || ball != last) {
                        prefs.setLastBallFor(key, ball)
                        last = ball
                    }
                }
            }
        }
        // Updated outside battle too, so the first battle snapshot diffs against the bag from
        // before the battle.
        previousItems = view.items
    }

    /** The learned ball, if the button is on and a ball can be thrown now. */
    private fun selected(view: SnapshotView): ItemView? =
        if (enabled && view.connected && view.blocked == null && BattleBall.canThrow(view)) BattleBall.pick(view.items, last) else null

    /** What the button should offer: the learned ball, or null. */
    val current: ItemView?
        get() = selected(snapshot())
            ?.takeIf { functions != null && removeBagItem() != 0L }

    /** Throws the selected ball. */
    fun throwBall() {
        val fns = functions ?: return
        val ball = selected(snapshot()) ?: return
        // A zero address means unavailable, so nothing is handed over or submitted.
        removeBagItem().takeIf { it != 0L }?.let { addr ->
            handOver()
            submit(fns, ball.itemId, addr)
        }
    }

    /**
     * Drops the cached previous-inventory sample so the next [observe] call re-anchors
     * rather than diffing against it.
     */
    fun resetSample() = synchronized(lock) { previousItems = null }

    fun close() {
        synchronized(lock) {
            version++
            rom = null
            functions = null
            previousItems = null
        }
        scope.cancel()
    }
}
