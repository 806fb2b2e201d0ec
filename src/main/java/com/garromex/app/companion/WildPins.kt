/*
 * Keeps Compose-observable state for one pinned wild species and turns it into a PinControl for
 * the UI. Persisted on/off comes in through load, which must run before setOn so the save callback
 * is in place. Pin and unpin requests go out through Host callbacks, while the pin itself is
 * written back through pinned. An active preview overrides all live state in control and
 * pinnedHere.
 */
package com.garromex.app.companion

import androidx.compose.runtime.mutableStateOf
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.WildPin

object WildPins {
    /**
     * While null, control returns null and toggle does nothing.
     */
    @Volatile var host: Host? = null
    private val onState = mutableStateOf(true)
    /**
     * Stays a no-op until load supplies the real save callback.
     */
    private var saveOn: (Boolean) -> Unit = {}
    private val pinState = mutableStateOf<WildPin.Pin?>(null)
    val on: Boolean get() = onState.value
    var pinned: WildPin.Pin?
        get() = pinState.value
        set(pin) { pinState.value = pin }
    private val previewState = mutableStateOf<Preview?>(null)

    fun load(on: Boolean, save: (Boolean) -> Unit) {
        onState.value = on
        saveOn = save
    }

    fun setOn(on: Boolean) {
        onState.value = on
        saveOn(on)
        // Turning off asks the host to unpin, so pinned is cleared only when the host writes it
        // back.
        if (!on) unpin()
    }

    fun unpin() {
        // Only asks the host to unpin; pinState changes only through pinned.
        if (pinned != null) host?.unpin()
    }

    fun control(snapshot: SnapshotView, method: WildPin.Method?, species: Int): PinControl? {
        if (method == null) return null
        // A preview skips the host, on and snapshot checks and fixes inBattle to false. For
        // example, preview(pinned = 25) shows species 25 under LAND as pinned.
        previewState.value?.let { p ->
            return PinControl(
                method = method,
                species = species,
                pinned = species == p.pinned && method == p.method,
                blocked = WildPin.blocked(
                    nuzlocke = p.nuzlocke, inBattle = false)
            )
        }
        val host = host ?: return null
        // The live path offers no control when the feature is off, the species is not positive,
        // the snapshot is unsupported or the tables are not offered.
        if (!on || species <= 0 || snapshot.unsupported ||
            !WildPin.offered(snapshot.guideTables)) return null
        val pin = pinned
        return PinControl(
            method = method,
            species = species,
            pinned = pin != null && pin.species == species
                && pin.method == method
                && pin.onMap(snapshot.mapGroup, snapshot.mapNum),
            blocked = WildPin.blocked(
                nuzlocke = Nuzlocke.on, inBattle = snapshot.inBattle,
                coop = host.coop()))
    }

    fun pinnedHere(snapshot: SnapshotView): Int {
        previewState.value?.let { return it.pinned }
        // Returns 0 whenever nothing is pinned on this map.
        val pin = pinned ?: return 0
        return if (on && pin.onMap(snapshot.mapGroup, snapshot.mapNum))
            pin.species else 0
    }

    fun toggle(control: PinControl) {
        // Blocked controls are ignored, and pinned changes later through whoever sets it.
        if (control.blocked != null) return
        val host = host ?: return
        if (control.pinned) host.unpin()
        else host.pin(control.method, control.species)
    }

    fun preview(pinned: Int = 0, nuzlocke: Boolean = false,
                method: WildPin.Method = WildPin.Method.LAND) {
        previewState.value = Preview(pinned, nuzlocke, method)
    }

    fun endPreview() {
        previewState.value = null
    }

    private data class Preview(val pinned: Int, val nuzlocke: Boolean,
                               val method: WildPin.Method)

    class Host(
        val pin: (WildPin.Method, Int) -> Unit,
        val unpin: () -> Unit,
        val coop: () -> Boolean = { false })
}
