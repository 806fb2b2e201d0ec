package com.garromex.app.companion

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.WildPin
import com.garromex.app.companion.data.wildSetOf

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// The wild-list pin: the Wild tab pins one wild species of the current map's slot set, and the
// pin is dropped again when its battle starts or the player leaves the map.
class GameWildPin(
    // The reader seams: a fresh snapshot, the pin write + UI listener, the pin clear, the
    // current pin, the coop flag and the frame actor that runs delivered work.
    private val snapshot: () -> SnapshotView,
    private val selectPin: (WildPin.Pin?) -> Unit,
    private val clearPin: (WildPin.Pin) -> Boolean,
    private val currentPin: () -> WildPin.Pin?,
    private val coop: () -> Boolean,
    private val deliver: ((() -> Unit) -> Unit),
    // Told whether a pin is installed or its battle is still being held.
    private val onAchievementsActive: (Boolean) -> Unit = {},
    // Reads the pin's slots off the guide tables.
    private val readSlots: (GuideTables, WildPin.Method, Int, Int, Int) -> WildPin.Slots? =
        GuideRomSource::pinSlots,
    // Where the slot read runs; a seam for tests.
    ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    // With a SupervisorJob, one failed read does not cancel the scope, so later pins can still
    // launch.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    // Bumped per pin + unpin: a slow request must never land a pin the user already left.
    private val requestGen = atomic(0L)
    private var pinInstalled = false            // the core reports a live pin overlay
    // Set when the pin's battle starts; held until that battle ends.
    private var pinBattleHold = false
    private var pinWasBattling = false          // [onFrame] edge memory for the battle boundary

    // The Wild tab's host object, as last handed out by [createHost].
    private var attachedHost: WildPins.Host? = null

    fun createHost(): WildPins.Host = WildPins.Host(::pin, ::unpin, coop).also { attachedHost = it }

    // Arm the wild-list pin for a species the player picked. The slots are read off the guide
    // tables in the background, and the result is re-checked against the live snapshot when it
    // lands (the player may have left while it loaded).
    fun pin(method: WildPin.Method, species: Int) {
        val s = snapshot()
        val tables = s.guideTables ?: return        // no guide tables = nothing to pin from
        if (!WildPin.offered(tables)) return
        if (WildPin.blocked(Nuzlocke.on, s.inBattle, coop()) != null) return
        val group = s.mapGroup
        val mapNum = s.mapNum
        val mapSlot = tables.wildSetOf(group, mapNum, s.progress)
        // The generation is taken before the read starts; any pin, unpin, reset or close in
        // between makes the delivered result stale.
        val gen = requestGen.incrementAndGet()
        scope.launch {
            // A throwing read is handled the same as a species missing from the slots.
            val pin = runCatching {
                readSlots(tables, method, group, mapNum, mapSlot)
                    ?.let { WildPin.pin(species, group, mapNum, mapSlot, it) }
            }.getOrNull()
            if (pin == null) {
                Logs.i("wild pin: species $species isn't in $group.$mapNum's $method slots")
                return@launch
            }
            deliver {
                // Any unpin (or newer pin) bumped the gen.
                if (requestGen.value != gen) return@deliver
                // Re-read the snapshot because the player may have entered a battle or changed map
                // during the read.
                val view = snapshot()
                if (WildPin.blocked(Nuzlocke.on, view.inBattle, coop()) != null) return@deliver
                // A pin only lands onto its own map.
                if (!pin.onMap(view.mapGroup, view.mapNum)) return@deliver
                WildPins.pinned = pin
                selectPin(pin)
            }
        }
    }

    // Drop the pin. Bumping the generation also voids an in-flight pin read.
    fun unpin() {
        requestGen.incrementAndGet()
        WildPins.pinned = null
        selectPin(null)
    }

    // Core report for a pin request: whether the pin got installed.
    fun onPinResult(requested: WildPin.Pin?, installed: Boolean) {
        pinInstalled = installed
        syncAchievements()
        // A requested pin that the core refused is dropped from the shared state.
        if (requested != null && !installed) notifyEnded(requested)
    }

    // Per-frame pin work: ends the pin when its battle starts and releases the hold when that
    // battle ends.
    fun onFrame(battling: Boolean, readBattleTypeFlags: () -> Int) {
        val pin = currentPin()
        if (pin != null && WildPin.endsNow(pinWasBattling, battling, readBattleTypeFlags)) {
            Logs.i("wild pin: its battle started, the map's slots go back")
            // The hold is set even if clearing fails, so achievements stay held for the whole
            // battle.
            pinBattleHold = true
            if (clearPin(pin)) notifyEnded(pin)
        }
        // The hold is released only on the falling edge, the first frame that is out of battle
        // after a battling frame.
        if (pinBattleHold && pinWasBattling && !battling) {
            pinBattleHold = false
            syncAchievements()
        }
        // The edge memory is updated last, so both checks above compare against the previous
        // frame's value.
        pinWasBattling = battling
    }

    // A pin only stays while its map is loaded.
    fun observeSnapshot(snap: SnapshotView) {
        val pinned = WildPins.pinned
        // A disconnected snapshot never unpins, since its map fields are not compared.
        if (pinned != null && snap.connected && !pinned.onMap(snap.mapGroup, snap.mapNum)) {
            deliver { unpin() }
        }
    }

    // Forget the core's pin state.
    fun resetCoreState() {
        requestGen.incrementAndGet()
        pinInstalled = false
        pinBattleHold = false
        pinWasBattling = false
        syncAchievements()
    }

    // Close-time teardown: cancel pending reads and detach the host and the pin.
    fun close() {
        requestGen.incrementAndGet()
        scope.cancel()
        // Clear the shared host only if it is still the one this instance handed out, so a host
        // installed later by another instance stays attached.
        if (attachedHost != null && WildPins.host === attachedHost) WildPins.host = null
        attachedHost = null
        WildPins.pinned = null
        resetCoreState()
    }

    // Clears the shared pin if it is still the one that ended.
    private fun notifyEnded(pin: WildPin.Pin) {
        // Identity check, so a newer pin installed before this runs is kept.
        deliver { if (WildPins.pinned === pin) WildPins.pinned = null }
    }

    // Publishes whether a pin is installed or mid-hold; a failing listener is ignored.
    private fun syncAchievements() {
        // Achievements stay active while a pin is installed or its battle is still held.
        runCatching { onAchievementsActive(pinInstalled || pinBattleHold) }
    }
}
