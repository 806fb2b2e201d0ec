package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.mutableStateOf
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TrainerGlance
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.ui.XyDexNow
import com.garromex.app.n3ds.Gen6Code
import com.garromex.app.n3ds.Gen6Dex
import com.garromex.app.n3ds.Gen6Moves
import com.garromex.app.n3ds.Gen6Personal
import com.garromex.app.n3ds.Gen6Reader
import com.garromex.app.n3ds.Gen6Text
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsCompanionData
import com.garromex.app.n3ds.N3dsLayout
import com.garromex.app.n3ds.N3dsNative
import com.garromex.app.n3ds.N3dsSaves
import com.garromex.app.n3ds.N3dsTexturePack
import java.io.ByteArrayOutputStream
import java.io.File
import okio.Path

/**
 * The game screen's 3DS path: the game runs through [N3dsNative] (its own loop on the "n3ds"
 * thread) instead of the mGBA core. The engine gets the saves' user dir, the top screen on the game
 * view's surface and the bottom screen on [N3dsBottomView]'s, the keys of [input] (device keys and
 * the touch controls, as the GBA/DS bits) as 3DS buttons, the game screen's speed and volume, and
 * writes and reads the screen's state files. While a known title runs, the companion's snapshot is
 * what [Gen6Reader] reads of the game's memory, as [N3dsCompanionData]'s views.
 */
internal class N3dsRunner private constructor(
    private val rom: File,
    val titleId: Long,
    private val input: GbaInput,
) {
    /** What the companion reads of the game; not connected until the first read of a known title. */
    val snapshot = mutableStateOf(SnapshotView(connected = false))

    /** From the engine's first frame (with the resume state loaded) until it stops. */
    val running: Boolean get() = started && game?.isAlive == true
    @Volatile private var started = false
    @Volatile var paused = false
        private set

    private var game: Thread? = null
    private var pump: Thread? = null
    @Volatile private var stopping = false
    private val config = Gen6Reader.configFor(titleId)
    private val layout = N3dsLayout.forTitle(titleId)
    // The ROM's tables (names, moves, types, growth); each stays null where the cart's RomFS lacks it.
    private val moves by lazy { Gen6Moves.load(rom, layout) }
    private val personal by lazy { Gen6Personal.load(rom, layout) }
    private val info by lazy { Gen6Personal.info(rom, layout) }
    // The machines' moves in the cart's code (TM01 on, then the HMs); the item icon table is not looked for (bag icons go by item id).
    private val machines by lazy { Gen6Code.load(rom, layout, 0, 0)?.machines.orEmpty() }
    private val machineItems by lazy { machines.indices.map(Gen6Code::machineItem).toSet() }
    private val levelUp by lazy { Gen6Dex.levelUp(rom, layout) }
    private val evolutions by lazy { Gen6Dex.evolutions(rom, layout) }
    /** The texture pack installed for this game (`load/textures/<title id>` in the user dir), which the engine then uses. */
    var texturePack: N3dsTexturePack.Info? = null
        private set
    private var text: Gen6Text? = null
    private var textLanguage = -1
    // The last box bytes read, the text their views were named with, and those views (the pump thread's own).
    private var boxBytes: ByteArray? = null
    private var boxText: Gen6Text? = null
    private var boxViews: BoxesView? = null

    /**
     * Starts the engine on [rom]; [resume] is loaded once the first frame has run. The top screen
     * goes to [top]'s surface when it has one (or once it gets one).
     */
    private fun start(userDir: File, top: SurfaceView, resume: Path?): Boolean {
        if (!N3dsNative.init(userDir.path)) return false
        top.holder.addCallback(surfaceCallback(TOP))
        if (top.holder.surface?.isValid == true) N3dsNative.setSurface(TOP, top.holder.surface)
        if (config != null) activeGame = N3dsCart.kindOf(titleId)
        texturePack = N3dsTexturePack.installed(userDir, titleId)
        N3dsNative.setCustomTextures(texturePack != null)
        game = Thread({ N3dsNative.run(rom.path, 0, true) }, "n3ds").apply { start() }
        pump = Thread({ pumpLoop(resume) }, "n3ds-pump").apply { isDaemon = true; start() }
        return true
    }

    /** Hands the keys to the engine each tick, loads [resume] after the first frame and reads the companion's snapshot. */
    private fun pumpLoop(resume: Path?) {
        var last = -1
        var resumed = resume == null
        var readAt = 0L
        var ticks = 0
        while (!stopping) {
            val frames = N3dsNative.frames()
            if (!resumed && frames > 0) {
                resume?.let { N3dsNative.loadState(it.toString()) }
                resumed = true
            }
            if (resumed && frames > 0) started = true
            // Turbo buttons are pressed for 2 ticks and let go for 2, as on the mGBA path.
            ticks++
            val bits = buttons(synchronized(input) { input.keys or if (ticks and 2 == 0) input.turboLatch else 0 })
            if (bits != last) {
                N3dsNative.setButtons(bits)
                last = bits
            }
            val c = config
            if (c != null && frames > 0 && frames - readAt >= READ_FRAMES) {
                readAt = frames
                runCatching { read(c) }
            }
            Thread.sleep(TICK_MS)
        }
    }

    /** One read of the party, bag and zone, and (where the config places the save blocks) the trainer and the PC boxes. */
    private fun read(c: Gen6Reader.Config) {
        val bytes = N3dsNative.readMemory(Gen6Reader.ranges(c)) ?: return
        val sample = Gen6Reader.read(c, bytes) ?: return
        if (sample.language != textLanguage) {
            textLanguage = sample.language
            text = Gen6Text.load(rom, sample.language, layout)
            // A species' Pokédex facts in this language, for the ITEMS page's machine learners (XyTmLearnersRow);
            // the wild tables are left out, as no zone's place name is read (see location).
            val t = text
            XyDexNow.detail = { sp ->
                N3dsCompanionData.dexDetail(sp, t, info, moves, levelUp, evolutions, null, { "" },
                    layout.family == N3dsLayout.Family.SM, titleId in SECOND_VERSIONS, machines)
            }
        }
        val t = text
        XyDexNow.bagItems = sample.bag.mapTo(HashSet()) { it.id }
        XyDexNow.machineItems = XyDexNow.bagItems.intersect(machineItems)
        val trainer = Gen6Reader.trainerRanges(c)?.let(N3dsNative::readMemory)?.let { Gen6Reader.readTrainer(c, it) }
        val boxes = c.save?.let { s ->
            Gen6Reader.boxRanges(c)?.let(N3dsNative::readMemory)?.let { raw ->
                // The boxes (over 200 KB) seldom change: their views are built again only when their bytes or the text do.
                if (boxText !== t || !raw.contentEquals(boxBytes)) {
                    boxBytes = raw
                    boxText = t
                    boxViews = Gen6Reader.readBoxes(raw, info, s)?.let { N3dsCompanionData.boxes(it, t, moves, personal, layout, info) }
                }
                boxViews
            }
        }
        snapshot.value = SnapshotView(
            connected = true,
            game = N3dsCart.kindOf(titleId),
            location = N3dsCompanionData.location(sample, t, null),
            party = N3dsCompanionData.party(sample, t, moves, personal, layout, info),
            pcBoxes = boxes,
            items = N3dsCompanionData.bag(sample, t, { layout.itemIconAsset(it) }, N3dsCompanionData.machineMoves(machines, t)),
            // The trainer as the DS readers give it: the glance (name, ID, play time, badges, dex counts) and the money.
            trainer = trainer?.let {
                TrainerGlance(it.name, it.trainerId, it.hours, it.minutes, it.badges.takeIf { b -> b >= 0 }, it.dexCaught, it.dexSeen)
            },
            money = trainer?.money,
        )
    }

    fun setPaused(on: Boolean) {
        paused = on
        N3dsNative.setPaused(on)
    }

    /** [times] the normal speed. */
    fun setSpeed(times: Int) = N3dsNative.setSpeed(times.coerceAtLeast(1) * 100)

    /** [gain] from 0 to 1. */
    fun setVolume(gain: Float) = N3dsNative.setVolume((gain.coerceIn(0f, 1f) * 1000).toInt())

    fun writeState(path: Path): Boolean = N3dsNative.saveState(path.toString())

    fun readState(path: Path): Boolean = N3dsNative.loadState(path.toString())

    /** The top screen as PNG bytes, or null with no picture. */
    fun thumbnail(): ByteArray? {
        val pixels = N3dsNative.screenshot(TOP_W, TOP_H, false) ?: return null
        if (pixels.size < TOP_W * TOP_H) return null
        val bmp = Bitmap.createBitmap(pixels, TOP_W, TOP_H, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Stops the engine and returns once its loop has ended. */
    fun stop() {
        stopping = true
        pump?.join(1_000)
        val thread = game ?: return
        // A stop that comes before the loop is entered is asked again until the loop ends.
        val deadline = System.currentTimeMillis() + 2_000
        while (thread.isAlive && System.currentTimeMillis() < deadline) {
            N3dsNative.stop()
            thread.join(50)
        }
        N3dsNative.setSurface(TOP, null)
        N3dsNative.setSurface(BOTTOM, null)
        XyDexNow.detail = null
        XyDexNow.bagItems = emptySet()
        XyDexNow.machineItems = emptySet()
    }

    companion object {
        /** The engine's screens, for [N3dsNative.setSurface] and [N3dsNative.touch]. */
        const val TOP = 0
        const val BOTTOM = 1
        const val TOP_W = 400
        const val TOP_H = 240
        const val BOTTOM_W = 320
        const val BOTTOM_H = 240
        private const val TICK_MS = 16L
        /** The companion reads the game about twice a second. */
        private const val READ_FRAMES = 30L
        /** The second game of each pair, whose Pokédex entries are the second text. */
        private val SECOND_VERSIONS = setOf(N3dsCart.POKEMON_Y_USA, N3dsCart.POKEMON_Y_LEGACY, N3dsCart.POKEMON_AS_USA, N3dsCart.POKEMON_MOON_USA)

        /** The 3DS buttons of the GBA/DS key bits (X and Y are the DS bits of the touch controls). */
        fun buttons(keys: Int): Int {
            var bits = 0
            for ((gba, n3ds) in KEYS) if (keys and gba != 0) bits = bits or n3ds
            return bits
        }

        private val KEYS = listOf(
            GbaControls.Btn.A.bit to N3dsNative.Button.A, GbaControls.Btn.B.bit to N3dsNative.Button.B,
            GbaControls.Btn.SELECT.bit to N3dsNative.Button.SELECT, GbaControls.Btn.START.bit to N3dsNative.Button.START,
            GbaControls.Btn.RIGHT.bit to N3dsNative.Button.RIGHT, GbaControls.Btn.LEFT.bit to N3dsNative.Button.LEFT,
            GbaControls.Btn.UP.bit to N3dsNative.Button.UP, GbaControls.Btn.DOWN.bit to N3dsNative.Button.DOWN,
            GbaControls.Btn.R.bit to N3dsNative.Button.R, GbaControls.Btn.L.bit to N3dsNative.Button.L,
            com.garromex.app.companion.TouchButton.X.gba to N3dsNative.Button.X,
            com.garromex.app.companion.TouchButton.Y.gba to N3dsNative.Button.Y,
        )

        /** A surface callback that hands the surface of screen [which] to the engine while it lasts. */
        fun surfaceCallback(which: Int) = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = N3dsNative.setSurface(which, holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = N3dsNative.setSurface(which, null)
        }

        /**
         * Opens [rom] in the engine: it must be a cart the engine reads (a decrypted dump), and its
         * save folder ready. The runner, or why the game does not open.
         */
        fun open(context: Context, rom: File, input: GbaInput, top: SurfaceView, resume: Path?): Result {
            if (!N3dsNative.available) return Result.Refused(null)
            val probe = N3dsNative.probeCart(rom.path)
            if (probe == null || probe.status != 0) return Result.Refused(null)
            val titleId = probe.programId ?: N3dsCart.header(rom)?.titleId ?: return Result.Refused(null)
            val ready = N3dsSaves.prepare(context, titleId)
            if (ready is N3dsSaves.Ready.Refused) return Result.Refused(ready.reason)
            val runner = N3dsRunner(rom, titleId, input)
            return if (runner.start(N3dsSaves.root(context), top, resume)) Result.Opened(runner) else Result.Refused(null)
        }
    }

    sealed class Result {
        class Opened(val runner: N3dsRunner) : Result()
        /** [reason] when there is one to show. */
        class Refused(val reason: String?) : Result()
    }
}

/**
 * A 3DS game's bottom screen: a surface the engine draws into, whose touches reach the engine in
 * the screen's own 320x240 coordinates.
 */
internal class N3dsBottomView(context: Context) : SurfaceView(context) {
    init {
        holder.addCallback(N3dsRunner.surfaceCallback(N3dsRunner.BOTTOM))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width <= 0 || height <= 0) return false
        val x = (event.x * N3dsRunner.BOTTOM_W / width).toInt().coerceIn(0, N3dsRunner.BOTTOM_W - 1)
        val y = (event.y * N3dsRunner.BOTTOM_H / height).toInt().coerceIn(0, N3dsRunner.BOTTOM_H - 1)
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> N3dsNative.TOUCH_DOWN
            MotionEvent.ACTION_MOVE -> N3dsNative.TOUCH_MOVE
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> N3dsNative.TOUCH_UP
            else -> return true
        }
        N3dsNative.touch(N3dsRunner.BOTTOM, x, y, action)
        return true
    }
}
