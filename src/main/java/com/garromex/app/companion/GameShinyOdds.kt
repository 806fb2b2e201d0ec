package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.ShinyOdds

import kotlinx.atomicfu.atomic

/**
 * The shiny-odds feature: the chosen odds with its prefs persistence, the current foe
 * target and the roller bound to it.
 *
 * [observe] rebinds the [ShinyOdds.FoeRoller] only when the target changes. The odds
 * value and the target are atomics so they can be read from other threads.
 */
class GameShinyOdds(
    private val prefs: Prefs,
    private val core: GameCalls,
    debug: Boolean,
    private val allowed: () -> Boolean,
    private val changed: () -> Unit = {},
) {
    val choices = ShinyOdds.choices(debug)
    private val closed = atomic(false)
    private val target = atomic<ShinyOdds.FoeTarget?>(null)
    // A stored value that is not in [choices] becomes 8192, which leaves the feature inactive.
    private val selected = atomic(valid(prefs.shinyOdds))
    private var revision by mutableIntStateOf(0)

    // The live roller for the current target.
    private var roller: ShinyOdds.FoeRoller? = null

    // Whether the previous tick was active, so the roller is reset when an activation starts.
    private var ticking = false

    // 8192 is the fallback for an unknown choice; odds of 8192 or more leave the feature inactive.
    private fun valid(odds: Int) = if (odds in choices) odds else 8192

    fun setOdds(odds: Int) {
        if (!closed.value && odds in choices) {
            prefs.shinyOdds = odds
            // [changed] runs only when the value actually differs, so re-picking the same odds is
            // silent.
            if (selected.getAndSet(odds) != odds) {
                revision++
                changed()
            }
        }
    }

    // Reading [revision] makes snapshot readers recompose when it is bumped, because the atomics
    // themselves are not snapshot state.
    val odds get() = revision.let { selected.value }
    val supported get() = revision.let { !closed.value && allowed() && target.value != null }
    val active get() = supported && selected.value < 8192

    /** Picks up the stored odds and locks onto [detected] only while [allowed]; otherwise
     * the target is dropped. */
    fun observe(detected: ShinyOdds.FoeTarget?) {
        if (closed.value) return
        // Prefs are re-read on every call, so odds changed elsewhere are picked up here.
        val valid = valid(prefs.shinyOdds)
        val oddsChanged = selected.getAndSet(valid) != valid
        val next = detected.takeIf { allowed() }
        // The roller is rebuilt only when the target differs by equality. An unchanged target
        // keeps its roller state.
        val retarget = target.value != next
        if (retarget) {
            target.value = next
            roller = next?.roller()
        }
        if (oddsChanged || retarget) {
            revision++
            changed()
        }
    }

    /** Resets the roller after a save state is loaded. */
    fun stateLoaded() {
        roller?.reset()
    }

    /**
     * Runs the roller once with the selected odds while the feature is active and returns
     * how many were made shiny; 0 when inactive or when the roller fails.
     */
    fun tick(): Int {
        // Clearing [ticking] here makes the next active tick start the roller fresh.
        if (!active) {
            ticking = false
            return 0
        }
        if (!ticking) {
            // First tick of an activation: start the roller fresh.
            ticking = true
            roller?.reset()
        }
        val flipped = runCatching {
            // With no roller this returns 0. A throwing roller is logged and counts as 0 flips.
            roller?.tick(selected.value, core::read, core::write) ?: 0
        }.onFailure { Logs.i("shiny odds failed: $it") }.getOrDefault(0)
        if (flipped > 0) {
            Logs.i("shiny odds: $flipped made shiny (1 in ${selected.value})")
        }
        return flipped
    }

    fun close() {
        // The compareAndSet makes a second close() a no-op.
        if (!closed.compareAndSet(false, true)) return
        val cleared = target.getAndSet(null) != null
        roller = null
        // Bumped so readers of [supported] see the closed state; [changed] runs only if a target
        // was actually dropped.
        revision++
        if (cleared) changed()
    }
}
