/*
 * Binds one running ROM to the companion features and keeps their per-game state until close().
 * start() resets everything for a new CRC and opens the per-ROM handles and global watchers. The
 * sampler's callback runs sampled() and then fans each telemetry snapshot out to battle, hunt,
 * spoiler, alert and Nuzlocke logic. tick() runs per frame: it reads field bits, updates
 * settledOnField, captures queued undo turns, and steps shiny, follower and tint. Lazily bound
 * helpers sit in atomic slots filled by a create-then-compareAndSet pattern. The closed flag flips
 * once in close(), and every guard, bind and delayed callback checks it.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.CoopGuards
import com.garromex.app.Hotkeys
import com.garromex.app.Prefs
import com.garromex.app.cheats.CheatStore
import com.garromex.app.companion.coop.speed.CoopSpeedHook
import com.garromex.app.companion.data.activeAreaMapCrc
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.AreaMaps
import com.garromex.app.companion.data.BlockedGames
import com.garromex.app.companion.data.CatchChance
import com.garromex.app.companion.data.DayNight
import com.garromex.app.companion.data.FfMenuWatch
import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.HuntOdds
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.RegionMapWatch
import com.garromex.app.companion.data.RomOptionPatcher
import com.garromex.app.companion.data.ShopWatch
import com.garromex.app.companion.data.SnapshotCache
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.isDsGame
import com.garromex.app.companion.data.isGen2
import com.garromex.app.game.FollowerCore
import com.garromex.app.game.GameSession
import com.garromex.app.game.RewindHold
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import okio.Path

/** Game-scoped services bound to the running ROM. */
internal class GameRuntime(
    val session: GameSession,
    private val telemetry: TelemetryStore,
    private val prefs: Prefs,
    private val battle: GameBattleInput,
    optionPatcher: RomOptionPatcher,
    private val optionsAllowed: () -> Boolean,
    private val configureField: (romCrc: Long) -> Boolean = { false },
    private val disableField: () -> Unit = {},
    // Whether closing the options also restores their ROM patches.
    private val restoreOptionPatchesOnClose: Boolean = true,
    private val applyTint: (Int, Int, Int) -> Unit = { _, _, _ -> },
) {
    // Assigned only by bindActions; it stays null until then and is never cleared, so close()
    // reaches it through this field.
    var actions: GameActions? = null
        private set
    // These speed fields are written together by settingsChanged and read by requestedSpeed
    // through PlaybackPolicy.sceneSpeed.
    @Volatile var battleSpeed = 0f
    @Volatile var bikeSpeed = 0f
    // True when the ROM is on the blocked list or a sample reported it blocked.
    @Volatile var blocked = false
        // start() recomputes this from BlockedGames for each ROM, while sampled() latches it to
        // true for the rest of the ROM once a snapshot reports blocked.
        private set
    var cheats: GameCheats? = null
        private set
    @Volatile var fastForward = false
    // Holds the last bits passed to fieldChanged, or 0 when neither the GBA reader nor the DS
    // caller supplies any.
    @Volatile private var field = 0
    // Set by start(); when the caller gives no value it is true exactly when a game code was
    // passed.
    @Volatile private var gba = false
    // Handle returned by ShinyHunts.start for this ROM and passed back to every ShinyHunts call.
    // It is closed on the next start() or on close(), and is null when the ROM is blocked or the
    // flag is off.
    @Volatile private var huntGame: Int? = null
    // Kept so close() can check by identity whether FfMenuWatch.onLearned still belongs to this
    // runtime.
    private var learnedCallback: ((Long, Long) -> Unit)? = null
    @Volatile var menuSpeed = 0f
    @Volatile private var nds = false
    // Nuzlocke handle for this ROM, closed before a new one opens in start() and again in close().
    @Volatile private var nuzlockeGame: Int? = null
    // Created only by startSampling and dropped by quiesce; while it is non-null, a second
    // startSampling fails its check.
    @Volatile private var sampler: GameSampler? = null
    @Volatile var slowMotion = false
    // Spoilers handle for this ROM, handled the same way as the hunt handle.
    @Volatile private var spoilerGame: Int? = null
    @Volatile var surfSpeed = 0f
    @Volatile var textSpeed = 0f

    // Checked by delayed callbacks so nothing acts after close().
    private val closed = atomic(false)
    // Day/night fade state machine.
    private val tint = DayNight.Transition()
    // Latest tint target, written by [sampled] and stepped by [stepTint].
    @Volatile private var desiredTint = DayNight.NONE
    // Each owner slot is filled at most once by its bind method; readers use the shiny, flight and
    // follower getters.
    private val shinyOwner = atomic<GameShinyOdds?>(null)
    private val flightOwner = atomic<GameFlight?>(null)
    private val followerOwner = atomic<GameFollower?>(null)
    // The options gate re-reads the closed flag, the runtime's blocked state, the snapshot's
    // blocked state and optionsAllowed on every call, so a later block disables options without
    // rebinding.
    val options: GameOptions = GameOptions(optionPatcher, {
        !closed.value && !blocked && telemetry.snapshot.value.blocked == null && optionsAllowed()
    })
    val tipMoments = GameTipMoments()
    // The state slots back retry capture, turn capture and undoTurn loads; while this is null
    // those paths do nothing or return false.
    private val stateSlots = atomic<StateSlotController?>(null)
    private val itemUse = atomic<RegisteredItemUse?>(null)
    private val gameBoyFieldMailbox = atomic<GameBoyFieldActions?>(null)
    // Used only inside the GameBoyFieldActions support lambda to look up support for the observed
    // game.
    private val gameBoySupport = GameBoyFieldSupport()
    val autoRefill = GameAutoRefill(prefs, session)
    val shinyAlert = GameShinyAlert(prefs)
    val battleRetry = GameBattleRetry(prefs)
    // Turn-start undo memory, fed by the battle input's observed turns.
    val battleUndo = GameBattleUndo(prefs).also { undo ->
        battle.turnObserved = { state, battlerAction ->
            val ours = telemetry.snapshot.value
            undo.onState(
                state,
                gba && !CoopGuards.battleActive() && !Nuzlocke.on &&
                    ours.battlePlayer.size <= 1 && ours.battleOpponent.size <= 1,
                ours.isTrainerBattle == true,
                battlerAction,
            )
        }
        // Lets the battle input read the undo ring's turns directly.
        battle.undoTurnsOf = { undo.turns }
        // The BATTLE page's UNDO (BattleInput.undoTurn) loads the turn before.
        battle.onUndoTurn = { undoTurn() }
    }

    // Compose state that is true only while unblocked, while the session is on the field and while
    // no busy bits are set. fieldChanged recomputes it; start and quiesce clear it.
    var settledOnField by mutableStateOf(false)
        private set
    // Supplies the GBA field bits; tick calls it only while the ROM is live and fieldReadable is
    // true.
    @Volatile var readField: () -> Int = { 0 }
    @Volatile var baseSpeed = 1.0f
    @Volatile var ffMaxSpeed = 2.0f
    @Volatile var ffMode = FfMode.SMART
    // start() sets this from configureField. For DS it latches on when bit 1 arrives, and a
    // blocked sample clears it.
    var fieldReadable by mutableStateOf(false)
        private set
    // Latches true on the first field bits with 0x80 set. start(), resetFieldMoves and a blocked
    // sample clear it.
    var fieldMovesReadable by mutableStateOf(false)
        private set
    val coopSpeed = CoopSpeedHook()

    // False after close; otherwise DayNight decides from the GBA flag, either source of blocking
    // and the active game.
    val dayNightSupported: Boolean get() = !closed.value && DayNight.supported(
        gba, blocked || telemetry.snapshot.value.blocked != null, activeGame
    )

    fun resetTint() {
        tint.reset()
        desiredTint = DayNight.NONE
    }

    // When day/night is unsupported the transition is stepped toward NONE rather than skipped. The
    // scene argument is true only on the open field with no map, no battle and battle gameState 0.
    fun stepTint() {
        if (closed.value || !gba) return
        tint.step(if (dayNightSupported) desiredTint else DayNight.NONE,
            onField && !map && !FfMenuWatch.battling && battle.gameState == 0, applyTint)
    }

    val shiny get() = shinyOwner.value
    val flight get() = flightOwner.value
    val follower get() = followerOwner.value
    val followerSupported get() = GameFollower.supported(
        gba, blocked || telemetry.snapshot.value.blocked != null, fieldReadable, activeGame
    )

    // The first caller wins the slot. A racing caller closes its own instance and returns the
    // winner's.
    fun bindFollower(
        core: FollowerCore,
        files: okio.Path,
        prepareAssets: (() -> Boolean) -> Unit = {},
    ): GameFollower {
        followerOwner.value?.let { return it }
        val created = GameFollower(prefs, core, files, { followerSupported }, prepareAssets)
        if (!followerOwner.compareAndSet(null, created)) {
            created.close()
            return followerOwner.value!!
        }
        // close() may have run between the null check and the CAS.
        if (closed.value) created.close()
        return created
    }

    // Besides the tint conditions, the follower also needs field bit 0x40 to be clear.
    fun stepFollower() {
        follower?.step(onField && !map && !FfMenuWatch.battling && battle.gameState == 0 &&
            (fieldState and 0x40) == 0)
    }

    // create() can run even when another caller wins the race; its result is then closed and
    // discarded.
    fun bindFlight(create: () -> GameFlight): GameFlight {
        flightOwner.value?.let { return it }
        val created = create()
        if (!flightOwner.compareAndSet(null, created)) {
            created.close()
            return flightOwner.value!!
        }
        if (closed.value) created.close()
        return created
    }

    fun bindShiny(
        core: GameCalls,
        debug: Boolean,
        changed: () -> Unit = {},
    ): GameShinyOdds {
        shinyOwner.value?.let { return it }
        // The guard includes closed, so the odds helper sees itself as disabled as soon as close()
        // starts.
        val created = GameShinyOdds(prefs, core, debug,
            { !closed.value && optionsAllowed() && !blocked && telemetry.snapshot.value.blocked == null }, changed)
        if (!shinyOwner.compareAndSet(null, created)) {
            created.close()
            return shinyOwner.value!!
        }
        // CAS promotion alone cannot clear a close() that raced after its guard read.
        if (closed.value) created.close()
        return created
    }

    // Uses the same create-then-CAS pattern; the winning controller is later used for retry
    // capture, turn capture and undo loads.
    fun bindStates(create: () -> StateSlotController): StateSlotController {
        stateSlots.value?.let { return it }
        val created = create()
        if (!stateSlots.compareAndSet(null, created)) {
            created.close()
            return stateSlots.value!!
        }
        if (closed.value) created.close()
        return created
    }

    // Runs in this order: progress, hunt and shiny notices, retry reset (skipped when the caller
    // already reset it), undo, appearance, then story lock. Passing companionState replaces the
    // telemetry with the cached snapshot and requests a fresh sample.
    fun afterStateLoad(
        restoreProgress: () -> Unit,
        settleAppearance: () -> Unit,
        reinstallStoryLock: () -> Unit = {},
        companionState: okio.Path? = null,
        retryAlreadyReset: Boolean = false,
    ) {
        if (closed.value) return
        restoreProgress()
        huntGame?.let { ShinyHunts.stateLoaded(it) }
        shiny?.stateLoaded()
        if (!retryAlreadyReset) battleRetry.reset()
        battleUndo.afterLoad()
        settleAppearance()
        reinstallStoryLock()
        if (companionState != null) {
            telemetry.reset()
            SnapshotCache.read(companionState)?.let(telemetry::showCached)
            sample()
        }
    }

    val registeredItems get() = itemUse.value
    val gameBoyFields get() = gameBoyFieldMailbox.value

    fun bindGameBoyFields(
        enabled: () -> Boolean,
        rom: (crc: Long, size: Int) -> ByteArray?,
        deliver: (() -> Unit) -> Unit,
        handedOver: () -> Unit,
    ): GameBoyFieldActions {
        gameBoyFieldMailbox.value?.let { return it }
        // The support lambda yields null after close, when disabled or disconnected, or when the
        // snapshot carries cachedTabs. In those cases no field support is looked up.
        val created = GameBoyFieldActions(session, {
            val observed = telemetry.snapshot.value
            if (!closed.value && enabled() && observed.connected && observed.cachedTabs == null) {
                gameBoySupport.get(observed.game, rom)
            } else null
        }, { telemetry.snapshot.value.inBattle }, deliver, handedOver)
        if (!gameBoyFieldMailbox.compareAndSet(null, created)) {
            created.close()
            return gameBoyFieldMailbox.value!!
        }
        // CAS promotion alone cannot clear a close() that raced after its guard read.
        if (closed.value) created.close()
        return created
    }

    // Uses the same slot pattern, but the losing or late instance is cancelled rather than closed,
    // and the rejected callback is muted after close.
    fun bindRegisteredItems(
        support: () -> FieldItemSupport?,
        press: (target: Int) -> Unit,
        rejected: () -> Unit,
    ): RegisteredItemUse {
        itemUse.value?.let { return it }
        val created = RegisteredItemUse(
            session,
            support,
            { activeNativeConfig },
            { telemetry.snapshot.value.game },
            { telemetry.snapshot.value.inBattle },
            { riding },
            { fieldMovesReadable },
            press,
            { if (!closed.value) rejected() },
        )
        if (!itemUse.compareAndSet(null, created)) {
            created.cancel()
            return itemUse.value!!
        }
        // CAS promotion alone cannot clear a close() that raced after its guard read.
        if (closed.value) created.cancel()
        return created
    }

    // Undo is offered only on GBA and only before close.
    val battleUndoSupported get() = !closed.value && gba

    // Loads the latest turn-start state; returns false when nothing can be undone.
    fun undoTurn(): Boolean {
        // Returns false when no slots are bound or the ring is empty.
        val loader = stateSlots.value ?: return false
        val entry = battleUndo.take() ?: return false
        // Asks the retry to keep the next state before the load starts; a failed load reverses
        // this through cancelKeep and tells the undo ring through loadFailed.
        battleRetry.keepNext()
        loader.loadTurn(entry) { ok ->
            if (!ok) {
                battleUndo.loadFailed()
                battleRetry.cancelKeep()
            }
        }
        // True means the load was started; its outcome arrives only in the callback.
        return true
    }

    // Needs a Nuzlocke handle from start() and a snapshot whose game is supported and not marked
    // unsupported.
    val nuzlockeSupported get() = nuzlockeGame != null &&
        telemetry.snapshot.value.let { !it.unsupported && Nuzlocke.supports(it.game) }

    val lastBall: GameLastBall?
        get() = battle.ball

    // The ball helper is stored on the battle input, not here. This call is a no-op after close or
    // once a ball already exists.
    fun bindLastBall(removeBagItem: () -> Long, handOver: () -> Unit) {
        if (closed.value || battle.ball != null) return
        battle.ball = GameLastBall(
            prefs,
            { telemetry.snapshot.value },
            removeBagItem,
            handOver,
            battle.controller::throwBall,
        )
    }

    fun cancelFieldActions() {
        autoRefill.reset()
        battle.ball?.resetSample()
        flight?.cancelActions()
        // try/finally makes the Game Boy field cancel run even when the registered-item cancel
        // throws.
        try {
            registeredItems?.cancel()
        } finally {
            gameBoyFields?.cancel()
        }
    }

    // A plain null check rather than a CAS, so it assumes calls from one thread. When closed, the
    // new actions are still stored and returned, but they are closed first.
    fun bindActions(
        settings: CompanionSettings,
        slots: StateSlots,
        selectSlot: (Int) -> Unit,
        hold: (Hotkeys.Action, Boolean) -> Unit,
        companion: () -> Unit,
        rewindHold: RewindHold = RewindHold(),
        canRewind: () -> Boolean = { true },
        rewindDenied: () -> Unit = {},
    ): GameActions = actions ?: GameActions(
        settings, slots, selectSlot, hold, companion,
        rewindHold = rewindHold, canRewind = canRewind, rewindDenied = rewindDenied,
    ).also {
        actions = it
        if (closed.value) it.close()
    }

    // The new cheats are stored and returned; they refresh only when the runtime is open and
    // refreshOnBind is set.
    fun bindCheats(
        supported: Boolean,
        openStore: () -> CheatStore,
        enabled: () -> Boolean,
        submit: (String) -> Unit,
        ds: Boolean = false,
        refreshOnBind: Boolean = true,
    ): GameCheats = cheats ?: GameCheats(supported, openStore, enabled, submit, ds).also {
        cheats = it
        if (closed.value) it.close() else if (refreshOnBind) it.refresh()
    }

    // At most one sampler exists between quiesce calls. A null periodMillis means samples come
    // only from sample() requests, including battle changes, because battle.changed is pointed at
    // sample.
    fun startSampling(
        gameBoy: Boolean,
        nds: Boolean = false,
        game: CoroutineDispatcher,
        current: () -> Boolean,
        after: (SnapshotView) -> Unit = {},
        periodMillis: Long? = null,
        onShinyFound: (GameShinyAlert.Alert) -> Unit = {},
        onHuntShiny: (ShinyHunts.Found) -> Unit = {},
        onNuzlockeNotices: (List<String>) -> Unit = {},
        deliver: CoroutineDispatcher = game,
    ) {
        if (closed.value) return
        check(sampler == null) { "Sampling is already configured for this game" }
        require(periodMillis == null || periodMillis > 0)
        val sampler = GameSampler.forGame(telemetry, gameBoy, nds, game,
            { !closed.value && current() },
            { snapshot: SnapshotView ->
                sampled()
                battle.sampled()
                val alertSupported = shinyAlertSupported(snapshot.game)
                if (huntGame != null) {
                    // The hunt odds come from the shiny helper only while it is active; otherwise
                    // HuntOdds gets null.
                    ShinyHunts.gameOdds = HuntOdds.forGame(shiny?.takeUnless { !it.active }?.odds)
                }
                val hit = huntGame?.let { ShinyHunts.onSample(it, snapshot, alertSupported) }
                if (hit != null) onHuntShiny(hit)
                spoilerGame?.let { machine -> Spoilers.onSample(machine, snapshot) }
                shinyAlert.observe(snapshot, alertSupported)?.let { published ->
                    if (huntGame != null) ShinyHunts.shinyShown(snapshot.inBattle)
                    // The general shiny alert is suppressed when this sample was a hunt hit or a
                    // hunt is active.
                    if (hit == null && ShinyHunts.active == null) onShinyFound(published)
                }
                after(snapshot)
                observeNuzlocke(snapshot)
                    .takeIf(List<String>::isNotEmpty)
                    ?.let(onNuzlockeNotices)
            },
            deliver,
        )
        // Periodic sampling starts before the sampler is published.
        periodMillis?.let(sampler::startPeriodic)
        this.sampler = sampler
        battle.changed = ::sample
    }

    // Returns an empty list when no Nuzlocke game is active.
    internal fun observeNuzlocke(snapshot: SnapshotView): List<String> = nuzlockeGame?.let {
        Nuzlocke.onSample(it, snapshot)
    }.orEmpty()

    // DS games skip the options check. Other games need options allowed and either supported shiny
    // odds or a Gen2 kind other than POLISHED_CRYSTAL: an open Gen2 ROM with no shiny helper
    // passes, but POLISHED_CRYSTAL does not.
    fun shinyAlertSupported(kind: GameKind?): Boolean = !closed.value && !blocked &&
        telemetry.snapshot.value.blocked == null && (isDsGame(kind) || (optionsAllowed() &&
        (shiny?.supported == true || (isGen2(kind) && kind != GameKind.POLISHED_CRYSTAL))))

    // Dropped after close or when no sampler is configured.
    fun sample() {
        if (!closed.value) sampler?.requestOnGame()
    }

    // Resets the session and restarts any sampler; start() calls it during its reset sequence.
    fun coreStarted() {
        session.reset()
        sampler?.restart()
    }

    fun loadHeldForShiny(): Boolean = huntGame != null && ShinyHunts.loadHeld()

    // Stops sampling and option discovery without closing. Because sampler is cleared,
    // startSampling may be called again while the runtime is open.
    fun quiesce() {
        settledOnField = false
        sampler?.close()
        sampler = null
        options.cancelDiscovery()
    }

    private val menu get() = session.menuOpen
    private val map get() = session.mapOpen
    val fieldState get() = field
    // Riding needs both the 0x80 and 0x10 field bits.
    val riding get() = (field and 0x90) == 0x90
    // On the field only for an unblocked GBA ROM whose menu watcher reports the field.
    val onField get() = gba && !blocked && FfMenuWatch.onField

    // Copies one settings snapshot into the volatile speed fields that the speed getters read.
    fun settingsChanged(s: CompanionSettings, fastForward: Boolean, slowMotion: Boolean) {
        this.slowMotion = slowMotion
        baseSpeed = s.gameSpeed
        this.fastForward = fastForward
        ffMaxSpeed = s.ffMaxSpeed
        ffMode = s.ffMode
        battleSpeed = s.battleSpeed
        textSpeed = s.textSpeed
        menuSpeed = s.menuSpeed
        bikeSpeed = s.bikeSpeed
        surfSpeed = s.surfSpeed
    }

    // Resets per-ROM state first, then recomputes blocked, and only then opens features that a
    // block must exclude. Each previous Nuzlocke, hunt or spoiler handle is closed before its
    // replacement opens.
    fun start(
        romPath: Path,
        code: String?,
        crc: Long,
        gba: Boolean = code != null,
        areaMapCrc: Long = crc,
        nds: Boolean = false,
    ) {
        if (closed.value) return
        this.gba = gba
        this.nds = nds
        shiny?.observe(null)
        resetTint()
        follower?.reset()
        autoRefill.reset()
        battleRetry.reset()
        battleUndo.clear()
        coreStarted()
        flight?.reset()
        settledOnField = false
        // Zero-padded lower-case hex: crc 0x1A2B gives "00001a2b", the key used for preferences
        // and the blocked list.
        val crcHex = crc.toString(16).padStart(8, '0')
        shinyAlert.start(crcHex)
        blocked = BlockedGames.forCrc(crcHex) != null
        nuzlockeGame?.let { Nuzlocke.close(it) }
        nuzlockeGame = if (!blocked) Nuzlocke.start(prefs, crcHex) else null
        huntGame?.let { ShinyHunts.close(it) }
        huntGame = if (!blocked && FlaggedFeatures.shinyHunt) ShinyHunts.start(prefs, crcHex) else null
        spoilerGame?.let { Spoilers.close(it) }
        spoilerGame = if (!blocked && FlaggedFeatures.spoilerFree) Spoilers.start(prefs, crcHex) else null
        if (gba && !blocked) battle.ball?.start(romPath, crcHex)
        // Non-GBA or blocked ROMs get area map CRC 0.
        activeAreaMapCrc = if (gba && !blocked) areaMapCrc else 0L
        AreaMaps.romChanged()
        val callbacks = prefs.ffMenuCallbacks(crcHex)
        FfMenuWatch.load(code ?: "", callbacks.first, callbacks.second)
        // Persist menu callbacks the watcher learns for this ROM.
        val learned: (Long, Long) -> Unit = { first, second -> prefs.setFfMenuCallbacks(crcHex, first, second) }
        // Kept so close() only detaches the watcher if no later runtime has replaced it.
        learnedCallback = learned
        FfMenuWatch.onLearned = learnedCallback
        ShopWatch.load()
        RegionMapWatch.load(if (gba && !blocked) romPath else null)
        CatchChance.load(if (!gba || blocked) null else romPath)
        // configureField is called only for unblocked GBA ROMs; move readability waits for bit
        // 0x80.
        fieldReadable = gba && !blocked && configureField(crc)
        fieldMovesReadable = false
    }

    // A blocked snapshot disables field reading, clears the shiny target and returns before
    // options see the sample. Non-GBA games stop after options.
    private fun sampled() {
        val value = telemetry.snapshot.value
        follower?.observe(value)
        if (value.blocked != null) {
            blocked = true
            disableField()
            fieldReadable = false
            fieldMovesReadable = false
            shiny?.observe(null)
            return
        }
        if (value.connected) shiny?.observe(telemetry.knownShinyTarget())
        options.observe(value)
        if (!gba) return
        // The boss retry keeps the start of a trainer battle (the slots' retry file) and asks after a loss.
        battleRetry.observe(value, !CoopGuards.battleActive()) { stateSlots.value?.captureRetry() == true }
        battle.ball?.observe(value, activeNativeConfig)
        // The tint target is recomputed on every GBA sample and consumed frame by frame in
        // stepTint.
        desiredTint = DayNight.desired(prefs.dayNight, dayNightSupported, value.mapType)
        telemetry.knownGMain()?.let { (first, second) -> FfMenuWatch.useKnownGMain(first, second) }
        if (value.connected) {
            // Positions are passed on only from connected snapshots.
            FfMenuWatch.notePosition(value.x, value.y, value.mapGroup, value.mapNum, value.inBattle)
        }
    }

    // Skipped entirely during a co-op battle. The story lock is reinstalled after an options tick
    // and again whenever appearance servicing reports a change.
    fun serviceFramePatches(
        coopBattleActive: Boolean,
        serviceAppearance: () -> Boolean,
        reinstallStoryLock: () -> Unit,
    ) {
        if (coopBattleActive) return
        if (options.dirty) {
            options.tick()
            reinstallStoryLock()
        }
        if (serviceAppearance()) reinstallStoryLock()
    }

    fun beforeFrame(
        work: GameSession.FrameWork = GameSession.FrameWork.ADVANCING,
        applyPatches: () -> Unit = {},
    ) {
        session.servicePending(work, gba, { true }, applyPatches)
    }

    // Each frame it observes screens, derives on-field, feeds field bits, captures queued undo
    // turns, then steps shiny, follower and tint. DS on-field needs bit 0x100 set and bit 8 clear:
    // 0x100 counts as on-field, but 0x108 does not.
    fun tick(reader: MemoryReader = InProcessReader, wideScene: Int = -1, dsFieldBits: Int = 0) {
        val unblocked = !blocked && telemetry.snapshot.value.blocked == null
        val gbaLive = gba && unblocked
        val ndsLive = nds && unblocked
        session.observeScreens(gbaLive, ndsLive && (dsFieldBits and 0x200) != 0, reader)
        val onFieldNow = if (gbaLive) FfMenuWatch.onField && !map
            else ndsLive && (dsFieldBits and 0x100) != 0 && (dsFieldBits and 8) == 0
        session.observeField(onFieldNow, wideScene, battle.gameState, battle.holdPicture)
        // GBA field bits come from the reader when readable; DS bits come from the caller.
        val bits = when {
            gbaLive && fieldReadable -> readField()
            ndsLive -> dsFieldBits
            else -> 0
        }
        fieldChanged(bits)
        // A turn that onState queued is captured into the ring between frames, through the bound slots.
        battleUndo.service { stateSlots.value?.captureTurn(it, direct = true) == true }
        shiny?.tick()
        stepFollower()
        stepTint()
    }

    // Busy means GBA bits 0x40006 or DS bits 0x20c. For example, GBA bits 0x2 keep settledOnField
    // false even when the session is on the field.
    fun fieldChanged(bits: Int) {
        if (closed.value) return
        field = bits
        val unblocked = !blocked && telemetry.snapshot.value.blocked == null
        if (nds && unblocked && !fieldReadable && (bits and 1) != 0) fieldReadable = true
        val busy = gba && (bits and 0x40006) != 0 || nds && (bits and 0x20c) != 0
        val settled = unblocked && session.onField && !busy
        // Writes the state only on change, so Compose sees updates only when the value flips.
        if (settledOnField != settled) settledOnField = settled
        if (!fieldMovesReadable && (bits and 0x80) != 0) fieldMovesReadable = true
    }

    fun resetFieldMoves() {
        fieldMovesReadable = false
    }

    // The scene speed is adjusted for fast-forward and slow motion, then passed through the co-op
    // hook, which may override it.
    fun requestedSpeed(scene: PlaybackPolicy.Scene): Float = coopSpeed.requested(
        PlaybackPolicy.requestedSpeed(fastForward, ffMaxSpeed, slowMotion,
            PlaybackPolicy.sceneSpeed(scene, baseSpeed, battleSpeed, textSpeed, menuSpeed, bikeSpeed, surfSpeed))
    )

    fun smartSpeed(
        requested: Float,
        battleState: Int,
        menu: Boolean,
        map: Boolean,
        waiting: Boolean = false,
    ): Float {
        // A null result means the co-op hook is not deciding, and PlaybackPolicy applies its smart
        // rules. true forces 1.0, and false keeps the requested speed.
        val slowed = coopSpeed.slowed(requested, ffMode == FfMode.SMART,
            smartSlows(battleState, menu, map, waiting))
        return if (slowed != null) {
            if (slowed) 1.0f else requested
        } else {
            PlaybackPolicy.smartSpeed(requested, ffMode == FfMode.SMART, battleState, menu, map, waiting)
        }
    }

    fun stepCoopSpeed(): Boolean {
        // DS bit 0x400 marks the waiting state for the smart slow-down.
        val waiting = nds && (field and 0x400) != 0
        return coopSpeed.step(ffMode == FfMode.SMART, requestedSpeedNow(),
            smartSlows(battle.gameState, menu, map, waiting))
    }

    fun requestedSpeedNow(): Float = requestedSpeed(
        PlaybackPolicy.scene(battle.gameState, menu, map, gba && FfMenuWatch.battling, field)
    )

    // While the battle input holds the picture the speed is unbounded; otherwise it is the smart
    // speed of the current scene.
    fun speed(): Float = if (battle.holdPicture) Float.POSITIVE_INFINITY
        else smartSpeed(requestedSpeedNow(), battle.gameState, menu, map, nds && (field and 0x400) != 0)

    fun close() {
        // Only the first call proceeds, so close() is idempotent.
        if (!closed.compareAndSet(false, true)) return
        var failure: Throwable? = null
        // Runs every release step; the first failure is rethrown with later ones suppressed.
        fun release(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
                if (failure == null) failure = e else failure!!.addSuppressed(e)
            }
        }
        release(::quiesce)
        release { registeredItems?.cancel() }
        release { gameBoyFields?.close() }
        // Detaches sample requests from the battle input before the remaining helpers close.
        battle.changed = {}
        release { actions?.close() }
        release { cheats?.close() }
        release { shiny?.close() }
        release { flight?.close() }
        release { follower?.close() }
        release { battle.ball?.close() }
        release { stateSlots.value?.close() }
        release { options.close(restoreOptionPatchesOnClose) }
        release { battle.cancel() }
        battleRetry.reset()
        battleUndo.clear()
        nuzlockeGame?.let { Nuzlocke.close(it) }
        huntGame?.let { ShinyHunts.close(it) }
        spoilerGame?.let { Spoilers.close(it) }
        release {
            autoRefill.reset()
            session.close()
        }
        release {
            // Global watchers are cleared only if this runtime's learned callback is still
            // installed, so a newer runtime's watchers stay intact.
            if (learnedCallback != null && FfMenuWatch.onLearned === learnedCallback) {
                FfMenuWatch.onLearned = null
                RegionMapWatch.load(null)
                CatchChance.load(null)
            }
        }
        failure?.let { throw it }
    }
}
