package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.GameTitleCatalog
import com.garromex.app.Prefs
import com.garromex.app.companion.data.AppearanceAssets
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.LookEngine
import com.garromex.app.companion.data.MonArt
import com.garromex.app.companion.data.PlayerAppearance
import com.garromex.app.companion.data.PlayerLook
import com.garromex.app.companion.data.PlayerLookAssets
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.PokemonCostumes
import com.garromex.app.companion.data.RideVehicle
import com.garromex.app.companion.data.SnapshotView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path

/**
 * Tracks dress-up state for the loaded ROM and publishes the worn look through onPatch and
 * PlayerLook.worn. All state changes run on the main dispatcher, and heavy work is moved to the
 * worker dispatcher.
 */
class PlayerLookSession internal constructor(
    private val prefs: Prefs,
    files: Path,
    mainDispatcher: CoroutineDispatcher,
    private val workerDispatcher: CoroutineDispatcher,
    private val prepareCatalog: (
        rom: Path,
        engine: LookEngine?,
        code: String,
        prepareFollowers: Boolean,   // also prepare follower sprites
        library: () -> List<AppearanceAssets.Source>,
        isActive: () -> Boolean,
    ) -> PlayerLookAssets.Catalog? = { rom, engine, code, prepareFollowers, library, isActive ->
        val source = AppearanceAssets.file(rom)
        if (engine != null) {
            PlayerLookAssets(files, { GameTitleCatalog.isRetail(it) })
                .prepare(source, engine, code, library, isActive)
        } else {
            // Unmapped ROM: no catalog, but follower sprites may still be
            // prepared when asked for.
            if (prepareFollowers)
                AppearanceAssets(files).prepareFollowers(source, library, isActive)
            // Follower sprites may have been prepared, but no catalog exists, so dress-up stays
            // hidden.
            null
        }
    },
    // Offer only costumes whose sprite art is available.
    private val offeredCostumes: (PokedexTables, List<Int>) -> Map<Int, String> = { t, ids ->
        val available = MonArt.available(files)
        PokemonCostumes.party(t, ids).filterKeys { it in available }
    },
    private val prepareCostume: (PlayerAppearance, PlayerAppearance.CostumeRequest) -> PlayerLook.Patch? =
        { appearance, request -> appearance.prepareCostume(files, request) },
    private val onPatch: (PlayerLook.Patch?) -> Unit,
) {
    constructor(
        prefs: Prefs,
        files: Path,
        onPatch: (PlayerLook.Patch?) -> Unit,
    ) : this(
        prefs = prefs,
        files = files,
        mainDispatcher = Dispatchers.Main,
        workerDispatcher = Dispatchers.Default,
        onPatch = onPatch,
    )

    // SupervisorJob keeps one failed scan, party or costume job from cancelling its siblings or
    // the scope.
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    // Catalog scans run one at a time.
    internal val scanLock = Mutex()

    /** Current ROM's dress-up support; null → this game can't be redressed. */
    private var appearance by mutableStateOf<PlayerAppearance?>(null)
    /** The protagonist's sex; null until known. */
    private var female by mutableStateOf<Boolean?>(null)
    private var selection by mutableStateOf<PlayerAppearance.Selection?>(null)
    /** Dex ID → costume label for the species offered from the party. */
    private var costumeChoices by mutableStateOf<Map<Int, String>>(emptyMap())

    private var scanJob: Job? = null
    private var partyJob: Job? = null
    private var costumeJob: Job? = null
    // Holds the romKey of the loaded game; while null, picks are ignored and apply does nothing.
    private var key: String? = null
    /** Pokédex tables and party species from the latest snapshot; null until
     *  a Pokédex has been read. */
    private var party: Pair<PokedexTables, List<Int>>? = null
    /** Set once the scan lands; party changes before that are inert. */
    private var costumeInventoryReady = false

    val supported get() = appearance != null
    val isFemale get() = female == true
    val vehicle get() = RideVehicle.of(prefs.rideVehicleId)
    /** Whether this game's rival can be redressed. */
    val rivalSupported get() = appearance?.rivalSupported == true
    /** The hero worn by the chosen player look; null when there is none. */
    val wornHero get() = selection?.wornHero
    // Hero names come first, then one "MON:<dexId>" entry per offered costume species, such as
    // "MON:25".
    val choices get() = selection?.heroes.orEmpty().map { it.name } +
        costumeChoices.keys.map { "MON:$it" }
    // A picked costume takes precedence over a picked hero.
    val selected: String? get() =
        selection?.pickedCostume?.let { "MON:$it" }
            ?: selection?.pickedHero?.name
    fun costumeLabel(name: String) =
        MonArt.monOf(name)?.let { costumeChoices[it] ?: "#$it" }
    val textChoices get() = appearance?.textStyles.orEmpty().map { it.name }
    val textSelected: String? get() = selection?.textStyle?.name
    val own: String? get() = selection?.own?.name

    /** Scan `rom` for dress-up support. Until the scan lands — or when `rom`
     *  yields no mapped engine — dress-up is hidden. */
    fun load(
        rom: Path, code: String, romKey: String, initialFemale: Boolean? = null,
        // Prepare follower sprites even when the ROM has no mapped engine.
        prepareFollowers: Boolean = false,
        library: () -> List<AppearanceAssets.Source>,
    ) {
        // After close() the scope is cancelled, so a late load is ignored.
        if (!scope.isActive) return
        // Party and gender carry over only when no ROM was loaded before;
        // a previous load resets them.
        val keptParty = if (key == null) party else null
        val keptFemale = if (key == null) female else null
        clear()
        party = keptParty
        female = keptFemale ?: initialFemale
        key = romKey
        val engine = PlayerLook.engineFor(code)
        // Unmapped game: scan only when follower sprites are wanted.
        if (engine == null && !prepareFollowers) return
        scanJob = scope.launch {
            try {
                val prepared = withContext(workerDispatcher) {
                    // This lambda reads the worker coroutine's context, so prepareCatalog can poll
                    // it and stop early once the scan job is cancelled.
                    val isActive = { coroutineContext.isActive }
                    scanLock.withLock {
                        prepareCatalog(rom, engine, code, prepareFollowers, library, isActive)
                    }
                }
                appearance = prepared?.let(::PlayerAppearance)
                // A mapped engine whose catalog came back null leaves costumes inert. An unmapped
                // ROM that was scanned for followers still gets the costume inventory.
                costumeInventoryReady = prepared != null || engine == null
                refreshParty()
                apply()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it propagates instead of being logged as a scan
                // failure.
                throw error
            } catch (error: Throwable) {
                // Leave dress-up hidden on failure.
                Logs.w("player look: scan failed", error)
            }
        }
    }

    /** Follow player/party changes coming from the live watcher. */
    fun observe(snapshot: SnapshotView) {
        // Disconnected or blocked snapshots are ignored rather than treated as an empty party, so
        // current choices survive a dropped link.
        if (!scope.isActive || !snapshot.connected || snapshot.blocked != null) return
        val watched = snapshot.pokedex?.tables?.let { tables ->
            tables to snapshot.party.map { it.species }
        }
        val gender = snapshot.playerGender
        // Only a known gender (0 or 1) updates the track.
        if (gender in 0..1 && female != (gender == 1)) {
            female = gender == 1
            apply()
        }
        // Pair and List compare structurally, so an unchanged party does not relaunch the costume
        // job.
        if (watched != party) {
            party = watched
            refreshParty()
        }
    }

    /** Re-derive the offered-costume map for the current party. */
    private fun refreshParty() {
        // This cancels before the readiness check, so an older job can't overwrite choices after
        // party or readiness has changed.
        partyJob?.cancel()
        if (!costumeInventoryReady) return
        val watched = party
        if (watched == null) {
            // Apply runs only on an actual change, which avoids republishing an identical patch.
            if (costumeChoices.isNotEmpty()) { costumeChoices = emptyMap(); apply() }
            return
        }
        partyJob = scope.launch {
            try {
                val choices = withContext(workerDispatcher) {
                    offeredCostumes(watched.first, watched.second)
                }
                if (costumeChoices != choices) {
                    costumeChoices = choices
                    apply()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Logs.w("player look: costume inventory failed", error)
            }
        }
    }

    /** User pick for the current game; null → remove any override. */
    fun select(look: String?) {
        val currentKey = key ?: return
        // Only entries from the current choices are stored; anything else is silently dropped.
        if (look != null && look !in choices) return
        prefs.setPlayerLookFor(currentKey, look)
        apply()
    }

    fun selectText(style: String?) {
        val currentKey = key ?: return
        if (style != null && style !in textChoices) return
        prefs.setTextLookFor(currentKey, style)
        apply()
    }

    fun selectRide(vehicle: RideVehicle) {
        // The ride preference is only written while the game supports dress-up.
        if (!supported) return
        prefs.rideVehicleId = vehicle.id
        apply()
    }

    /** Recompute the worn set and publish it. */
    fun apply() {
        val current = appearance ?: return
        val currentKey = key ?: return
        val chosen = current.select(
            female,
            prefs.playerLookFor(currentKey),
            costumeChoices.keys,
            prefs.rivalLook,
            vehicle,
            prefs.textLookFor(currentKey),
        )
        selection = chosen
        PlayerLook.worn.value = chosen.wornHero
        onPatch(chosen.patch)
        // With no costume picked, any costume preparation still running is stale.
        if (chosen.pickedCostume == null) costumeJob?.cancel()
        // Prepare the picked costume in the background after publishing the patch.
        chosen.costumeToPrepare?.let { prepareCostumeAsync(current, it) }
    }

    private fun prepareCostumeAsync(
        current: PlayerAppearance,
        request: PlayerAppearance.CostumeRequest,
    ) {
        costumeJob?.cancel()
        costumeJob = scope.launch {
            val patch = try {
                withContext(workerDispatcher) { prepareCostume(current, request) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Logs.w("player look: costume patch failed", error)
                null
            }
            // Drop results for an appearance that has since been replaced.
            if (appearance === current && current.completeCostume(request, patch)) apply()
        }
    }

    /** Forget the current game (ROM change) without shutting down the owner. */
    fun clear() {
        // After close() has already reset, this does nothing.
        if (scope.isActive) reset()
    }

    /** Owner teardown. */
    fun close() {
        if (!scope.isActive) return
        // The scope is cancelled first, so scope.isActive turns false and no later call can launch
        // new work.
        scope.cancel()
        reset()
    }

    private fun reset() {
        scanJob?.cancel()
        partyJob?.cancel()
        costumeJob?.cancel()
        scanJob = null
        partyJob = null
        costumeJob = null
        key = null
        female = null
        party = null
        costumeInventoryReady = false
        appearance = null
        costumeChoices = emptyMap()
        selection = null
        PlayerLook.worn.value = null
        onPatch(null)
    }
}
