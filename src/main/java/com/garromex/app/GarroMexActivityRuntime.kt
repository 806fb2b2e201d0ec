package com.garromex.app

import android.util.Log
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.companion.ClassicFlyAction
import com.garromex.app.companion.FeatureTips
import com.garromex.app.companion.FieldFlashAction
import com.garromex.app.companion.FieldFlashSupport
import com.garromex.app.companion.FieldItemUse
import com.garromex.app.companion.FieldPartyActions
import com.garromex.app.companion.FieldQuickHatch
import com.garromex.app.companion.FieldTradeEvolution
import com.garromex.app.companion.FieldTradeSupport
import com.garromex.app.companion.FieldTmSupport
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.GameBattleInput
import com.garromex.app.companion.GameFlight
import com.garromex.app.companion.GameFlyAction
import com.garromex.app.companion.GamePcAction
import com.garromex.app.companion.GamePlayerLook
import com.garromex.app.companion.GameRide
import com.garromex.app.companion.GameRuntime
import com.garromex.app.companion.GameShinyAlert
import com.garromex.app.companion.GameWildPin
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.TelemetryStore
import com.garromex.app.companion.TipId
import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.FieldItemSupportCache
import com.garromex.app.companion.data.FlightArea
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.KeyItems
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.PokemonCenter
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.runningQuickHatchCounterOff
import com.garromex.app.companion.data.u32le
import com.garromex.app.companion.ui.FlyStyleAsk
import com.garromex.app.game.GameSession
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * The in-game companion's runtime for the game on the screen: [runtime] bound to the ROM that runs
 * on [engine], started with the game. Its telemetry is sampled on the emulator thread every
 * [SAMPLE_MS] ms (TelemetrySampler decodes the game's memory into [telemetry]'s snapshot), and
 * [frame] feeds it after each frame: the field and screens it observes, then the field jobs that
 * wait for a frame boundary; [battle] merges its scripted battle keys into the keys the engine
 * hands to the core. [close] ends it with the screen. The companion's field actions run on its
 * [session]: [items] (items, party reorder, boxes, center, TMs, trade evolution), [pc], [fly] and [flash]; their
 * results come back through [deliver], and [handedOver] is told when the game takes over the screen.
 */
internal class GarroMexActivityRuntime(
    private val engine: EmulatorEngine,
    prefs: Prefs,
    rom: File,
    /** The app's files folder: the follower's art and the flight's seen maps are kept under it. */
    files: okio.Path,
    crc: Long,
    private val code: String?,
    gameBoy: Boolean,
    nds: Boolean,
    deliver: (() -> Unit) -> Unit = { it() },
    handedOver: () -> Unit = {},
    /** Shows a notice over the game for the given milliseconds (the screen's HUD). */
    private val notice: (String, Long) -> Unit = { _, _ -> },
    /** Told when the shiny odds start or stop acting (the game screen's SyncShinyAchievementsAction). */
    shinyChanged: () -> Unit = {},
    coop: () -> Boolean = { false },
) {
    val telemetry = TelemetryStore()
    private val calls = MgbaGameCalls()
    val session = GameSession(calls, PkCallSafeRef(MgbaCore)) { what, e -> Log.w("garromex", "$what: $e") }
    // The revision byte of the GBA header tells builds of one game code apart.
    private val revision = MgbaCore.pkRomRead(0xBC, 1).firstOrNull()?.toInt() ?: 0
    val battle = GameBattleInput(telemetry, code, revision,
        writer = calls::write, caller = calls::call)
    /** The CRC the core's wide view and field tables know the game by (WideScreen.tablesCrc, which adds a game kit's or a proven build's row first). */
    val tablesCrc = WideScreen.tablesCrc(rom, crc.toString(16).padStart(8, '0'))
    val runtime = GameRuntime(
        session, telemetry, prefs, battle,
        MgbaRomOptionPatcher(),
        { engine.running },
        // The core reads the field of a game its field tables know: with no wild flag known at the start (0), wild encounters off as set.
        configureField = {
            val game = WideScreen.fieldGameFor(tablesCrc)
            if (game != WideScreen.OFF) engine.postToEmu { MgbaCore.pkFieldConfigure(game, 0, prefs.wildEncounters == 0) }
            game != WideScreen.OFF
        },
        disableField = { engine.postToEmu { MgbaCore.pkFieldConfigure(WideScreen.OFF, 0, false) } },
        applyTint = SetTintRef(MgbaCore),
    )

    private val read: (Long, Int) -> ByteArray = InProcessReader::readCoreMemory
    private val supportCache = FieldItemSupportCache()
    private val tmSupport = FieldTmSupport(read)
    private val flashSupport = FieldFlashSupport(read)
    private val center by lazy { runCatching { PokemonCenter.find(rom.toOkioPath()) }.getOrNull() }

    /**
     * The game's field item support for the current snapshot; null off GBA or while its per-build
     * tables (FieldTables.kt) are not known, which reading them reports by throwing.
     */
    fun fieldSupport(): FieldItemSupport? = code?.let { c ->
        runCatching { supportCache.get(telemetry.snapshot.value, c, revision, null) }.getOrNull()
    }

    val fieldItems = FieldItemUse(::fieldSupport, { session }, { telemetry.snapshot.value.inBattle },
        { center }, { runCatching { tmSupport.get(telemetry.snapshot.value, code, revision) }.getOrNull() }, handedOver, deliver)
    private val tradeSupport = FieldTradeSupport(read)
    /**
     * The companion's item and party actions, with the quick hatch when it is switched on and
     * trade evolution in the field when the setting allows it.
     */
    val items: ItemUse = FieldTradeEvolution(FieldQuickHatch(
        FieldPartyActions(fieldItems, { session }, { telemetry.snapshot.value }, { activeNativeConfig }, { engine.fieldState }, deliver),
        fieldItems,
        // The daycare counter's place; the hack configs it compares against may not be known yet.
        { runCatching { runningQuickHatchCounterOff(telemetry.snapshot.value.game, code) }.getOrNull() },
        { activeNativeConfig }, { prefs.quickHatch }, { runtime.settledOnField }, handedOver,
    ), fieldItems, { runCatching { tradeSupport.get(telemetry.snapshot.value, code, revision) }.getOrNull() },
        { prefs.tradeEvolutions }, { runtime.settledOnField }, handedOver)
    val pc = GamePcAction({ runtime.gameBoyFields }, items, handedOver) { FeatureTips.used(TipId.PC) }
    /**
     * The item use the game screen's quick actions run (GameQuickActions): [items], with the PC
     * opened through [pc] (the Game Boy fields or the GBA item use).
     */
    val quickItems: ItemUse = object : ItemUse by items {
        override fun canPc(): Boolean = pc.available()
        override fun openPc(done: (ItemUseOutcome) -> Unit) = pc.open(done)
    }
    private val classicFly = ClassicFlyAction(fieldItems, ::fieldSupport, { session }, handedOver)
    val fly: FlyAction = GameFlyAction({ runtime.gameBoyFields }, classicFly, classicFly::canFly, { runtime.flight },
        flyUsed = { FeatureTips.used(TipId.FLY) })
    val flash = FieldFlashAction(fieldItems, { runCatching { flashSupport.get(telemetry.snapshot.value, code, revision) }.getOrNull() },
        { telemetry.snapshot.value }, read, handedOver)

    /** The worn look's patch (handed on by the game screen's PlayerLookSession), written into the ROM between frames. */
    val playerLook: GamePlayerLook = GamePlayerLook(MgbaPlayerLook()) { pin, installed -> wildPin.onPinResult(pin, installed) }
    /** The wild-list pin: the picked species' slot tables go into the ROM with the worn look; while it holds, achievement work idles. */
    val wildPin: GameWildPin = GameWildPin({ telemetry.snapshot.value }, playerLook::selectPin, playerLook::clearPin, { playerLook.pin }, coop, deliver,
        { RetroAchievements.wildPin = it })
    private val ride = GameRide(MgbaRideCore())

    init {
        runtime.readField = { engine.fieldState }
        // The BATTLE page's last ball: the ball last thrown (learned from the bag), thrown again through the battle input
        // with the game's RemoveBagItem from its field tables (0, none, while they are not known). Bound before the start.
        runtime.bindLastBall({ fieldSupport()?.fns?.removeBagItem ?: 0L }, handedOver)
        // The GBA shiny odds (shiny_odds) on the game's calls, the follower on the core's follower sprite (its art kept
        // under [files]) and the scenic flight on the core's flight calls, bound before the start that resets them.
        runtime.bindShiny(calls, BuildConfig.DEBUG, shinyChanged)
        runtime.bindFollower(MgbaFollowerCore(), files)
        runtime.bindFlight {
            GameFlight(session, MgbaFlightCore(), prefs, ::fieldSupport, { activeGame }, telemetry::retailRom,
                { telemetry.snapshot.value.inBattle }, { engine.onField.value }, { engine.riding },
                // Off the bike first: the bag's bike, used as the registered key item.
                { KeyItems.firstIn(telemetry.snapshot.value.items, KeyItems.BIKES) }, { runtime.registeredItems?.use(it) },
                FlightArea.Keeper(files, crc.toString(16).padStart(8, '0')), deliver, { handedOver() }, {},
                // After a scenic flight has landed, the one-time fly-style question over the game (FlyStyleAskHost).
                { FlyStyleAsk.showing = true })
        }
        runtime.start(rom.toOkioPath(), code, crc, gba = !gameBoy && !nds, nds = nds)
        runtime.startSampling(gameBoy, nds, EmulatorDispatcher(engine), { engine.running }, periodMillis = SAMPLE_MS,
            // The flight keeps its area and asks its question on the main thread, after each sample.
            after = { deliver { runtime.flight?.sync() } },
            // A shiny, a hunt's find and the Nuzlocke's warnings are told over the game, each for its own time.
            onShinyFound = { notice(it.message(), GameShinyAlert.NOTICE_MILLIS) },
            onHuntShiny = { notice(it.message(), ShinyHunts.NOTICE_MILLIS) },
            onNuzlockeNotices = { notice(it.joinToString("\n"), Nuzlocke.NOTICE_MILLIS) })
        // The battle input's scripted keys join the keys the engine hands to the core each tick.
        engine.mergeKeys = battle::keys
    }

    /** After each frame, on the emulator thread; [wideScene] is the wide view's scene of it (-1 without the wide view). */
    fun frame(wideScene: Int = -1) {
        runtime.tick(wideScene = wideScene)
        runtime.flight?.afterFrame()
        runtime.beforeFrame()
        playerLook.service()
        // A wild battle ends the pin; leaving its map drops it.
        wildPin.onFrame(telemetry.snapshot.value.inBattle) { read(checkNotNull(activeNativeConfig).battleTypeFlags, 4).u32le(0).toInt() }
        wildPin.observeSnapshot(telemetry.snapshot.value)
        val onField = engine.onField.value
        if (onField) playerLook.fieldFrame()
        // The look's ride art stands in for the bike while the player rides on the field.
        ride.step(onField && engine.riding, playerLook.ride)
    }

    fun close() {
        wildPin.close()
        runtime.close()
    }

    companion object {
        const val SAMPLE_MS = 250L
    }
}
