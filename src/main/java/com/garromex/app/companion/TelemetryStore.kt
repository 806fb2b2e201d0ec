package com.garromex.app.companion

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garromex.app.companion.data.GbPartySwitch
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.ShinyOdds
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TelemetryDecodeException
import com.garromex.app.companion.data.TelemetrySampler

/**
 * The running game's telemetry: [snapshot] is the last view that [sampler] decoded from the game's
 * memory, which the companion reads. Decoding ([deferredDecode]) is apart from publishing
 * ([commit]), so a sampler can decode on a worker and publish on the game lane.
 */
class TelemetryStore(val sampler: TelemetrySampler = TelemetrySampler()) {
    private val state = mutableStateOf(SnapshotView(connected = false))
    val snapshot: State<SnapshotView> get() = state

    /** A step that decodes [reader] into a view; a read that fails gives a disconnected view with its error. */
    fun deferredDecode(reader: MemoryReader): () -> SnapshotView = {
        try {
            sampler.sample(reader)
        } catch (e: TelemetryDecodeException) {
            SnapshotView(connected = false, error = e.message)
        }
    }

    fun commit(view: SnapshotView): SnapshotView {
        state.value = view
        return view
    }

    /** Forgets the last view, as after a state load; the next sample publishes a fresh one. */
    fun reset() {
        state.value = SnapshotView(connected = false)
    }

    /** Shows a view cached with a save state until the next sample. */
    fun showCached(view: SnapshotView) {
        state.value = view
    }

    fun knownGMain(): Pair<Long, Long>? = sampler.getKnownGMain()
    fun knownShinyTarget(): ShinyOdds.FoeTarget? = sampler.getKnownShinyTarget()
    fun gbPartySwitch(): GbPartySwitch? = sampler.getGbPartySwitch()
    fun battleMenuCursor(): Int = sampler.getBattleMenuCursor()
    fun knownCursorAddrs(): Pair<Long, Long>? = sampler.getKnownCursorAddrs()
    fun knownPartyMenu(): Pair<Long, Long>? = sampler.getKnownPartyMenu()
    fun retailEnginePartyMenu(): Pair<Long, Long>? = sampler.getRetailEnginePartyMenu()
    fun knownPartyMenuStyle(): Pair<Long, Int>? = sampler.getKnownPartyMenuStyle()
    fun refreshBattleInputFast(): Pair<Int, Int>? = sampler.sampleBattleInputFast(InProcessReader)
    fun retailRom(): Boolean = sampler.retailRom
}
