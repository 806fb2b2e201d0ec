/*
 * Keeps an overworld follower sprite in step with game snapshots. observe stores the newest
 * snapshot and refresh reads the art inventory on the worker dispatcher, then observeNow picks the
 * lead species and starts at most one load at a time. A generation counter lets only the newest
 * load publish into desired. step reads desired, pushes frames and palette to the core only when
 * the object changes, and toggles visibility. set and close bump the generation and clear desired
 * so in-flight results are dropped.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.MonArt
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.game.FollowerCore
import java.util.concurrent.CancellationException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path

/**
 * Drives the overworld follower sprite: picks the party lead, loads its art
 * off the delivery thread and hands the frames to the core.
 */
class GameFollower(
    private val prefs: Prefs,
    private val core: FollowerCore,
    filesDir: Path,
    private val allowed: () -> Boolean,
    /** Prepares the follower assets; the callback reports whether to keep going. */
    private val prepareAssets: (waitOk: () -> Boolean) -> Unit = {},
    private val available: () -> Set<Int> = { MonArt.available(filesDir) },
    private val load: (Int) -> MonArt.Mon? = { MonArt.load(filesDir, it) },
    private val national: (PokedexTables, Int) -> Int = PokedexSource::nationalOf,
    delivery: CoroutineDispatcher = Dispatchers.Main,
    private val worker: CoroutineDispatcher = Dispatchers.Default,
) {
    // SupervisorJob keeps one failed child from cancelling the scope; launched bodies resume on
    // the delivery dispatcher after each withContext(worker).
    private val scope = CoroutineScope(SupervisorJob() + delivery)
    private val closed = atomic(false)
    // Every invalidation increments this; a load captures the value and publishes only if it is
    // still current.
    private val generation = atomic(0)
    private val enabled = atomic(prefs.follower)
    private val desired = atomic<MonArt.Mon?>(null)
    private val latest = atomic<SnapshotView?>(null)
    private var loading: Job? = null
    // Last request as species, pokedex tables and inventory; an equal request skips reloading, and
    // null forces the next observeNow to load.
    private var wanted: Triple<Int?, PokedexTables?, Set<Int>>? = null
    // Compared by identity in step, so the same object is never re-sent to the core.
    private var sent: MonArt.Mon? = null
    private var shown = false
    private var frames = 0

    /** True once at least one follower sprite is available. */
    var ready by mutableStateOf(false)
        private set

    init {
        scope.launch {
            try {
                // The callback turns false once closed, letting asset preparation stop early.
                withContext(worker) { prepareAssets { !closed.value } }
            } catch (t: Throwable) {
                // Cancellation is rethrown so cancelling the scope still ends the coroutine; other
                // failures only log.
                if (t is CancellationException) throw t
                Logs.w("follower assets failed", t)
            }
            if (!closed.value) {
                // Clearing wanted makes refresh reload the lead even if the request matches the
                // previous one.
                wanted = null
                refresh()
            }
        }
    }

    val supported: Boolean get() = !closed.value && allowed()

    fun set(on: Boolean) {
        if (closed.value) return
        prefs.follower = on
        enabled.value = on
        wanted = null
        if (!on) {
            // Bumping the generation makes any running load discard its result.
            generation.incrementAndGet()
            loading?.cancel()
            desired.value = null
        } else {
            refresh()
        }
    }

    /** Records the latest snapshot and re-evaluates the follower. */
    fun observe(snapshot: SnapshotView) {
        if (closed.value) return
        latest.value = snapshot
        refresh()
    }

    /** Pushes the current follower to the core and updates its visibility. */
    fun step(field: Boolean) {
        // Null when closed, disabled or not allowed, so the core then receives null frames and
        // palette.
        val mon = desired.value.takeIf {
            !closed.value && enabled.value && allowed()
        }
        if (mon !== sent) {
            core.setFollower(mon?.frames, mon?.owPal)
            sent = mon
        }
        val on = field && mon != null
        // Re-send the visibility every 60 frames while shown.
        if (on != shown || (on && ++frames % 60 == 0)) {
            core.showFollower(on)
            shown = on
        }
    }

    /** Forgets what was last sent to the core. */
    fun reset() {
        // After reset, the next step re-sends a non-null follower and, if visible, calls
        // showFollower(true) again.
        sent = null
        shown = false
        frames = 0
    }

    fun close() {
        // compareAndSet makes close run its body only once.
        if (!closed.compareAndSet(false, true)) return
        generation.incrementAndGet()
        desired.value = null
        scope.cancel()
        ready = false
    }

    private fun refresh() {
        scope.launch {
            val present = try {
                withContext(worker) { available() }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                Logs.w("follower inventory failed", t)
                // A failed inventory counts as empty, so ready becomes false and no load can pass
                // the presence check.
                emptySet()
            }
            if (closed.value) return@launch
            ready = present.isNotEmpty()
            latest.value?.let { observeNow(it, present) }
        }
    }

    private fun observeNow(snapshot: SnapshotView, present: Set<Int>) {
        val on = prefs.follower
        // If the preference changed since enabled was last set, the cached request is dropped.
        if (enabled.getAndSet(on) != on) wanted = null
        // The lead is the first party member that is not an egg.
        val lead = snapshot.party.firstOrNull { !it.isEgg }
        val species = lead?.species
        val pokedex = snapshot.pokedex?.tables
        val request = Triple(species, pokedex, present)
        if (!supported || !on || species == null || pokedex == null) {
            // Invalidate any in-flight load and drop the old species image.
            generation.incrementAndGet()
            loading?.cancel()
            desired.value = null
            wanted = null
            return
        }
        if (wanted == request) return
        wanted = request
        val op = generation.incrementAndGet()
        loading?.cancel()
        // Load on the worker; the generation and lead checks reject a stale result.
        loading = scope.launch {
            val mon = withContext(worker) {
                runCatching {
                    val id = national(pokedex, species)
                    // National ids outside 1..386, such as 0 or 387, or ids without art in
                    // present, yield null.
                    if (id !in 1..386 || id !in present) {
                        null
                    } else {
                        load(id)
                    }
                }.onFailure { Logs.w("follower lead failed", it) }.getOrNull()
            }
            val latestViews = latest.value
            // Rechecked after the worker returns, since the snapshot, preference or generation may
            // have changed during the load.
            if (
                !closed.value &&
                op == generation.value &&
                enabled.value &&
                supported &&
                latestViews != null &&
                latestViews.party.firstOrNull { !it.isEgg }?.species == species &&
                latestViews.pokedex?.tables == pokedex
            ) {
                // A null mon also clears the sprite.
                desired.value = mon
            }
        }
    }

    companion object {
        /** Games that already draw their own follower. */
        private val OWN_FOLLOWERS = setOf(
            GameKind.HEART_AND_SOUL,
            GameKind.SOULGOLD,
            GameKind.ROWE,
            GameKind.EMERALD_SEAGLASS,
            GameKind.RECHARGED_YELLOW,
        )

        /**
         * True only for GBA games that are not blocked, whose field state can be read, and that do
         * not draw their own follower.
         */
        fun supported(
            gba: Boolean,
            blocked: Boolean,
            fieldReadable: Boolean,
            game: GameKind,
        ): Boolean =
            gba &&
                !blocked &&
                fieldReadable &&
                game !in OWN_FOLLOWERS
    }
}
