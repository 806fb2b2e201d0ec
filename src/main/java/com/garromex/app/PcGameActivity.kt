/*
 * Runs a PC game in a GLSurfaceView, with Compose layers stacked over it for the touch pad, the
 * field HUD, the companion window and a full-screen notice. onCreate builds the layers. A
 * background thread then installs the core and preloads and backs up the saves, and only after
 * that does startGame add the GL view. The core itself starts on the GL thread in
 * onSurfaceCreated, and each frame pulls audio samples into the AudioTrack. A daemon mailbox
 * thread polls the core four times a second and posts snapshot, field, picture and settings
 * changes to the UI thread. Input from keys, stick, touch and quick-action pulses lives in
 * separate bit masks that sendInput ORs together, and the volatile started, closing and resumed
 * flags keep the UI, GL and mailbox threads in step.
 */
package com.garromex.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.StoredCompanionSettings
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.PrefsCompanionSettings
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.QuickMenuStyle
import com.garromex.app.companion.SharedSetting
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchShow
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.AppBackdrop
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.CompanionKeys
import com.garromex.app.companion.ui.CompanionScreen
import com.garromex.app.companion.ui.FieldHud
import com.garromex.app.companion.ui.HudWild
import com.garromex.app.companion.ui.LocalCompanionBack
import com.garromex.app.companion.ui.MenuKey
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionTitleWindow
import com.garromex.app.companion.ui.OwnItemNames
import com.garromex.app.companion.ui.QuickActions
import com.garromex.app.companion.ui.QuickMenu
import com.garromex.app.companion.ui.QuickMenuState
import com.garromex.app.companion.ui.TouchControls
import com.garromex.app.companion.ui.TouchInput
import com.garromex.app.companion.ui.fieldHudShown
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme

import java.io.File

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.min

import org.json.JSONObject

/**
 * Plays a PC game through the mkxp-z libretro core: [PcCore] drives it, and its audio is written
 * into the [AudioTrack].
 */
class PcGameActivity : ComponentActivity() {

    /** The shared settings, limited to the ones that apply to the PC games. */
    private val pcSettings: CompanionSettings by lazy {
        // Every setting is delegated to the prefs-backed settings, and only offered is overridden,
        // so the companion screens list just PC_SETTINGS.
        val settings = PrefsCompanionSettings(Prefs(this))
        object : CompanionSettings, StoredCompanionSettings by settings {
            // The getter reads PC_SETTINGS on every call, and the lazy holder is first read after
            // construction, so the property declared below is already set by then.
            override val offered: Set<SharedSetting> get() = PC_SETTINGS
        }
    }
    /** The settings offered while a PC game runs. */
    val PC_SETTINGS: Set<SharedSetting> = setOf(
        SharedSetting.THEME, SharedSetting.DARK_MODE,
        SharedSetting.TAB_BAR, SharedSetting.HUD, SharedSetting.TOUCH_CONTROLS, SharedSetting.ASPECT,
        SharedSetting.BATTLE_HINTS, SharedSetting.BATTLE_STYLE,
        SharedSetting.RESUME_GAMES, SharedSetting.CLICK_SOUND, SharedSetting.LANGUAGE, SharedSetting.HELP)
    /**
     * Re-reads Prefs and copies each value into its Compose state only when it differs, so an
     * unchanged setting causes no recomposition. It runs on every onResume and on each mailbox
     * tick, and it ends with applyZoom so that a changed state reaches the core.
     */
    private fun refreshPrefs() {
        val prefs = Prefs(this)
        if (hudOn != prefs.fieldHud) hudOn = prefs.fieldHud
        val s = prefs.fieldHudStyle
        if (s != hudStyle) hudStyle = s
        val ts = prefs.touchControlsStyle
        if (ts != touchStyle) touchStyle = ts
        quickMenu.ring = prefs.quickMenuStyle == QuickMenuStyle.RING
        quickMenu.labels = prefs.quickMenuLabels
        val shown = prefs.quickMenuActions
        if (shown != quickShown) quickShown = shown
        applyZoom()
    }

    /** The zoom level the pad selects; 0 means off. */
    private var zoomLevel = 0

    /** Pushes the zoom into the core; it applies only on the field with no menu or panel open. */
    private fun applyZoom() {
        // Nothing is sent before the core has started. An open window, HUD panel or quick menu, or
        // leaving the field, sends 0 while zoomLevel keeps its value. Example: zoomLevel 2 with
        // the quick menu open sends 0, and once the menu closes applyZoom sends 2 again.
        if (started) PcCore.pcSetZoom(
            if (onField && !windowOpen && !hudPanelOpen && !quickMenu.open) zoomLevel else 0)
    }

    /** Cycles through the three zoom levels, 0 being off. */
    private fun stepZoom() {
        // Wraps 0 → 1 → 2 → 0, so the third press returns to off.
        zoomLevel = (zoomLevel + 1) % 3
        applyZoom()
    }

    /**
     * The item-name lookup handed to OwnItemNames in onResume. It reads companion on each call, so
     * it yields null until startGame creates the PcCompanion. onDestroy compares against this same
     * lambda by identity before clearing it.
     */
    private val itemNames: (Int) -> String? = { companion?.itemNames?.get(it) }

    /** When BACK was last pressed, for the press-again-to-close hint. */
    private var lastBack = 0L

    /**
     * Mirrors whether the field HUD is drawn, written from Hud's SideEffect; Window passes
     * !hudShown to PcCompanionWindow.
     */
    private var hudShown by mutableStateOf(false)

    /**
     * Whether the touch pad is on screen, set by Touch after it composes; Hud reads it to decide
     * whether to keep clear of touchRects.
     */
    private var shownTouch by mutableStateOf(false)

    /** The game's ini file, from [EXTRA_GAME]. */
    var ini: File? = null

    /** The aspect the game renders at on a wide screen, or null for the default. */
    private var wideAspect: Float? = null
    /**
     * The Compose layer hosting the companion window; Window reads its pixel size to choose the
     * large layout, and closeWindow clears focus inside it.
     */
    private var windowView: ComposeView? = null
    /**
     * The companion on a second display, if any; onPause dismisses it and showSecondScreen builds
     * a new one on each resume.
     */
    private var presentation: DualScreenPresentation? = null

    /**
     * Set on the first key-down that doesn't come from a touchscreen and never set back, so in
     * AUTO mode the touch pad stays hidden for the rest of this activity.
     */
    private var physicalPadUsed by mutableStateOf(false)
    /**
     * True while the presentation is up. It keeps the window closed, withdraws the COMPANION quick
     * action and switches BACK to the press-twice rule.
     */
    private var secondScreen by mutableStateOf(false)
    /**
     * Bounds of every placed touch button, as reported by TouchControls; the HUD avoids them only
     * while the pad shows.
     */
    private var touchRects by mutableStateOf<List<Rect>>(emptyList())

    /**
     * FrameLayout draws its children in the order they are added, so each layer added later sits
     * above the ones before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        goImmersive()

        // The path from EXTRA_GAME is stored in ini before any check, so restartGame and the quick
        // actions see it; a missing extra leaves ini null.
        val game = intent?.getStringExtra(EXTRA_GAME)?.let(::File).also { ini = it }
        val root = FrameLayout(this)

        // The touch controls sit right above the game's surface.
        root.addView(ComposeView(this).apply {
            setContent { AppTheme { Touch() } }
        })

        // The field HUD over the game; the window and the notice sit above it by being added after it.
        root.addView(CompanionColors.track(ComposeView(this)).apply { setContent { AppTheme { Hud() } } })
        windowView = CompanionColors.track(ComposeView(this)).apply { setContent { AppTheme { Window() } } }
        root.addView(windowView)

        // The notice layer stays above everything.
        root.addView(ComposeView(this).apply { setContent { AppTheme { Notice() } } })
        // The layers are in place before the game check, so an error can still show on the notice
        // layer.
        setContentView(root)

        // With no ini file the activity stays on this notice: no thread, core or GL view is ever
        // created.
        if (game == null || !game.isFile) {
            notice = tr("NO GAME FOUND")
            return
        }

        // Real metrics give the full display size, which matches the immersive layout. Only a
        // landscape screen is offered a wide aspect. For example, 2400×1080 passes both sides and
        // the WIDE preference to wideAspectFor, while a portrait 1080×2400 gives null.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val wide = if (metrics.widthPixels > metrics.heightPixels)
            PcGames.wideAspectFor(Prefs(this).gameAspect == GameAspect.WIDE,
                metrics.widthPixels, metrics.heightPixels)
        else null
        // Stored before the thread starts, because Touch, resumeToLoad and every state stamp
        // compare against it.
        wideAspect = wide
        // The slow setup (core, preloads, save backup) runs off the UI thread.
        thread(name = "pc-prepare") {
            // A failed copy lands in the notice below instead of the uncaught handler.
            val core = runCatching { PcGames.installCore(this) }.getOrNull()
            // A failed preload install also becomes null and ends on a notice instead of starting
            // the game.
            val sys = runCatching { PcGames.installPreloads(this, wide) }.getOrNull()
            val saves = PcGames.saveDir(this).apply { mkdirs() }
            // The backup runs before the resume check, and a failed backup keeps the game from
            // starting at all.
            val backedUp = PcGames.backupSaves(this)
            // The state is only checked here; it loads on the GL thread once the game has started.
            pendingResume = if (backedUp) resumeToLoad(game) else null
            // The results go to the UI thread because notice is Compose state and startGame adds
            // views. The checks run in this order, so a missing core is reported ahead of a
            // preload or backup failure.
            runOnUiThread {
                when {
                    core == null -> notice = tr("NO CORE: put {0} in {1}", "mkxp-z_libretro_android.so",
                        "Android/data/$packageName/files/pc/cores/")
                    sys == null -> notice = tr("COULDN'T SET UP THE GAME'S FILES")
                    !backedUp -> notice = tr("COULDN'T BACK UP THE SAVES: the game stays closed")
                    else -> startGame(root, core, game, sys, saves)
                }
            }
        }
    }

    private fun startGame(root: FrameLayout, core: File, game: File, sys: File, saves: File) {
        // The companion reads from the ini's folder, falling back to filesDir when the file has no
        // parent.
        companion = PcCompanion(game.parentFile ?: filesDir, filesDir)
        // The core starts in onSurfaceCreated, on the GL thread.
        val view = GLSurfaceView(this)
        // The context is preserved on pause because onSurfaceCreated treats any second surface
        // after the start as a lost context and closes the game.
        view.setEGLContextClientVersion(3)
        view.setPreserveEGLContextOnPause(true)
        view.setRenderer(object : GLSurfaceView.Renderer {
            // The surface size, updated in onSurfaceChanged and passed to every pcFrame; it starts
            // at 1 rather than 0.
            private var w = 1
            private var h = 1
            // Scratch buffer reused every frame. pcAudio fills it and returns how many shorts to
            // write.
            private val buf = ShortArray(48000)

            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                if (started) {
                    // A new surface after the game started means the GL context was lost.
                    Log.w(TAG, "GL context lost: closing the game")
                    PcCore.pcStop()
                    started = false
                    runOnUiThread { finish() }
                    return
                }
                // Runs on the GL thread so the core starts with the current context. started is
                // written before the UI post, so onDrawFrame and the mailbox see it.
                val ok = PcCore.pcStart(core.path, game.path, sys.path, saves.path)
                started = ok
                runOnUiThread {
                    if (ok) {
                        // Audio and the mailbox start only after a successful start, so
                        // pcSampleRate is read from a running core.
                        startAudio(PcCore.pcSampleRate())
                        // With a resume state the notice stays until the load lands.
                        notice = if (pendingResume != null) tr("RESUMING...") else null
                        startMailbox()
                    } else notice = tr("THE GAME DIDN'T START")
                }
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
                w = width; h = height
            }

            override fun onDrawFrame(gl: GL10?) {
                if (!started || closing) return
                // A negative result means the game ended on its own.
                val result = PcCore.pcFrame(w, h)
                if (result < 0) {
                    // The game ended from the inside: drop its resume state and close without saving.
                    game.let { PcGames.resumeState(this@PcGameActivity, it).delete() }
                    // closeGame sets closing, so the next onDrawFrame returns at once. Because
                    // started is still true, the pcStop it queues runs on this same GL thread
                    // after this frame returns.
                    closeGame(saveState = false, thenRestart = false)
                    return
                }
                // The resume state loads here, on the GL thread, between two frames.
                pendingResume?.let {
                    // Cleared before the load, so a failed load is never tried again and
                    // queueStateSave, which skips while a resume is pending, can save again.
                    pendingResume = null
                    if (!PcCore.pcLoadState(it.path)) {
                        Log.w(TAG, "resume state didn't load: the game goes on from its boot")
                    }
                    // The RESUMING notice clears whether or not the load worked.
                    runOnUiThread { notice = null }
                }
                val n = PcCore.pcAudio(buf)
                // audio stays null until startAudio runs on the UI thread, so samples from the
                // first frames go nowhere. A non-blocking write writes only what fits and never
                // stalls the GL thread.
                if (n > 0) audio?.write(buf, 0, n, AudioTrack.WRITE_NON_BLOCKING)
            }
        })
        // Index 0 puts the GL view under every Compose layer, and -1 is MATCH_PARENT for both
        // sides.
        root.addView(view, 0, FrameLayout.LayoutParams(-1, -1))
        gl = view
        // The prepare thread can finish after onPause, so a fresh view is paused here to match the
        // activity; onResume resumes it.
        if (!resumed) view.onPause()
    }

    private var gl: GLSurfaceView? = null
    private var audio: AudioTrack? = null
    /**
     * True from a successful pcStart until pcStop runs on the GL thread. The UI, GL and mailbox
     * threads all read it.
     */
    @Volatile private var started = false
    /**
     * Set by closeGame or onDestroy and never cleared. It stops frames, ends the mailbox loop and
     * turns away a second close.
     */
    @Volatile private var closing = false
    /**
     * Tracks onResume and onPause for the GL and mailbox threads.
     */
    @Volatile private var resumed = false
    /**
     * Parses the mailbox JSON; null until startGame.
     */
    private var companion: PcCompanion? = null

    private fun startAudio(rate: Int) {
        // The buffer holds at least 100 ms: rate / 10 frames times 4 bytes per 16-bit stereo
        // frame. At 44100 Hz that is 4410 × 4 = 17640 bytes, used unless getMinBufferSize asks for
        // more.
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(min, rate / 10 * 4))
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        // Plays only while resumed; onResume starts it otherwise.
        if (resumed) track.play()
        audio = track
    }

    /** Reads the game's state from the core about 4 times a second. */
    private fun startMailbox() {
        // A daemon thread that loops until closing is set or the activity is destroyed.
        thread(name = "pc-mailbox", isDaemon = true) {
            while (!closing && !isDestroyed) {
                // While paused, or before the core starts, each pass only sleeps.
                if (resumed && started) {
                    // companion is read once into c, so the snapshot, onField and hudWild all come
                    // from one instance.
                    val c = companion
                    val json = PcCore.pcMailbox()
                    if (json != null && c != null) {
                        c.snapshot(String(json))?.let { view ->
                            val field = c.onField
                            val wild = c.hudWild
                            runOnUiThread {
                                // The post can land after destruction, so the state is touched
                                // only while the activity lives.
                                if (!isDestroyed) {
                                    // The frame counter changes on every read; only a real change is published.
                                    if (view.copy(frameCounter = 0L) != snapshot.copy(frameCounter = 0L)) snapshot = view
                                    // The zoom is re-sent only when the field state flips. Leaving
                                    // the field sends 0, and coming back restores zoomLevel.
                                    if (onField != field) {
                                        onField = field
                                        applyZoom()
                                    }
                                    if (wild != hudWild) hudWild = wild
                                }
                            }
                        }
                    }
                    // Picks up settings changed elsewhere.
                    runOnUiThread { if (!isDestroyed) refreshPrefs() }
                    // Where the game's picture sits on the screen.
                    val pic = PcCore.pcPicture()
                    // Expects x, y, width and height; a report that is missing, short or zero-sized
                    // leaves the last picture in place. Example: [80, 0, 960, 720] becomes Rect(80,
                    // 0, 1040, 720).
                    if (pic != null && pic.size == 4 && pic[2] > 0 && pic[3] > 0)
                        Rect(pic[0].toFloat(), pic[1].toFloat(),
                            (pic[0] + pic[2]).toFloat(), (pic[1] + pic[3]).toFloat()).let { r ->
                            runOnUiThread { if (r != picture) picture = r }
                        }
                }
                // The 250 ms sleep comes after the work, so each cycle runs slightly longer than a
                // quarter second.
                SystemClock.sleep(250)
            }
        }
    }

    /** The resume state waiting to be loaded once the game has started. */
    @Volatile private var pendingResume: File? = null

    /**
     * The resume state to load, if auto-resume is on and it was made with the same EXPAND width
     * and the same saves. A state whose saves changed is set aside.
     */
    private fun resumeToLoad(game: File): File? {
        // Runs on the prepare thread, after the backup; with no state file or with auto-resume off
        // it returns null at once.
        val f = PcGames.resumeState(this, game)
        val sidecar = PcGames.sidecarFor(f)
        if (!f.isFile || !Prefs(this).autoResume) return null
        // A missing or broken sidecar leaves meta null, so wideSaved becomes 0.0 and saved becomes
        // null.
        val meta = runCatching { org.json.JSONObject(sidecar.readText()) }.getOrNull()
        val saved = meta?.optString("saves")
        val now = PcGames.savesFingerprint(this)
        val wideSaved = meta?.optDouble("wide", 0.0) ?: 0.0
        // The widths are compared within 0.001, with 0.0 standing for no wide aspect. Example: a
        // state stamped 0.0 on a screen whose wideAspect is 1.78 is skipped but kept on disk for a
        // launch with the same width.
        if (kotlin.math.abs(wideSaved - (wideAspect ?: 0f)) > 0.001) {
            Log.i(TAG, "resume state skipped: made with another EXPAND width")
            return null
        }
        // Only a matching saves fingerprint loads the state. Otherwise it is renamed with a
        // .replaced suffix, which moves it off resumeState's path so later launches no longer find
        // it, and its sidecar is deleted. The width check comes first, so a width mismatch keeps
        // the file while a saves mismatch sets it aside.
        return if (saved == now) f else {
            Log.w(TAG, "resume state set aside: the saves changed since it was made ($saved -> $now)")
            f.renameTo(File(f.path + ".replaced"))
            sidecar.delete()
            null
        }
    }

    /** Queues the resume state's save on the GL thread, stamped with the saves and the EXPAND width. */
    private fun queueStateSave(gl: GLSurfaceView) {
        // Skipping while a resume is pending keeps a freshly booted game from overwriting the
        // state that hasn't loaded yet.
        val game = ini ?: return
        if (!started) return
        if (pendingResume != null) return // the resume state hasn't loaded yet
        val target = PcGames.resumeState(this, game)
        // The stamp is built on the UI thread at queue time. resumeToLoad reads back saves and
        // wide, and LOAD_STATE reads wide.
        val stamp = org.json.JSONObject()
            .put("saves", PcGames.savesFingerprint(this))
            .put("game", game.path)
            .put("wide", (wideAspect ?: 0f).toDouble())
            .toString()
        gl.queueEvent {
            // Checked again on the GL thread, because a pcStop queued earlier may have run first.
            if (!started) return@queueEvent
            PcCore.pcSaveState(target.path, PcGames.sidecarFor(target).path, stamp)
        }
    }

    /**
     * Closes the game. While the core runs, the stop rides the GL thread's event queue so it
     * never lands in the middle of a frame.
     */
    private fun closeGame(saveState: Boolean = true, thenRestart: Boolean = false) {
        // The closing guard means a BACK hold, a second BACK, the game ending and a restart can't
        // close twice.
        if (closing) return
        closing = true
        PcCore.pcInput(0) // no key may stay held across the unload or into the next game
        // tail relaunches the same intent without animation for a restart. Both paths run it right
        // before finish.
        val tail = {
            if (thenRestart) startActivity(android.content.Intent(intent).addFlags(
                android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
        val view = gl
        // With no running core there is nothing to stop, so the activity finishes at once.
        if (view == null || !started) {
            tail()
            finish()
            return
        }
        // GL events run in queue order, so this save runs before the pcStop queued next, while the
        // core is still running.
        if (saveState) queueStateSave(view)
        view.queueEvent {
            PcCore.pcStop()
            // started goes false on the GL thread right after pcStop, so any save or load queued
            // later sees it and skips.
            started = false
            runOnUiThread {
                tail()
                finish()
            }
        }
    }

    /** Starts the game over: forget its state and relaunch fresh. */
    fun restartGame() {
        // also deletes the resume state and still hands the file on, so its sidecar is deleted
        // next. Closing without saving keeps anything from writing the state back before the
        // relaunch.
        ini?.let { PcGames.resumeState(this, it).also(File::delete) }
            ?.let { PcGames.sidecarFor(it).delete() }
        closeGame(saveState = false, thenRestart = true)
    }

    private fun runQuick(action: QuickAction) {
        // Without the ini or the GL view every quick action, COMPANION included, does nothing, so
        // they all wait for startGame.
        val game = ini ?: return
        val view = gl ?: return
        when (action) {
            QuickAction.COMPANION -> openWindow()
            QuickAction.FF -> {
                // A short pulse of the fast-forward bit.
                pulseMask = 4
                sendInput()
                window.decorView.postDelayed({
                    pulseMask = 0
                    sendInput()
                }, 150L)
            }
            QuickAction.SAVE_STATE -> {
                if (!started) return
                // Quick states use their own quickState file, apart from the resume state, and
                // carry a stamp of the same shape.
                val file = PcGames.quickState(this, game)
                val stamp = JSONObject()
                    .put("saves", PcGames.savesFingerprint(this))
                    .put("game", game.path)
                    .put("wide", (wideAspect ?: 0f).toDouble())
                    .toString()
                view.queueEvent {
                    val ok = started && PcCore.pcSaveState(file.path, PcGames.sidecarFor(file).path, stamp)
                    // The result is known only on the GL thread, so the toast is posted back to
                    // the UI thread.
                    runOnUiThread { quickNotice(tr(if (ok) "STATE SAVED" else "THE STATE WASN'T SAVED")) }
                }
            }
            QuickAction.LOAD_STATE -> {
                if (!started) return
                val file = PcGames.quickState(this, game)
                // A missing or unreadable sidecar reads as 0.0, the value for no wide aspect.
                val wideSaved = runCatching {
                    JSONObject(PcGames.sidecarFor(file).readText()).optDouble("wide", 0.0)
                }.getOrDefault(0.0)
                // Uses the same 0.001 tolerance as resumeToLoad. A mismatch is refused before
                // anything is queued, and the file stays in place.
                if (abs(wideSaved - (wideAspect ?: 0f)) > 0.001) {
                    quickNotice(tr("This state was saved with EXPAND set another way"))
                    return
                }
                view.queueEvent {
                    val ok = started && PcCore.pcLoadState(file.path)
                    runOnUiThread { quickNotice(tr(if (ok) "STATE LOADED" else "THE STATE WASN'T LOADED")) }
                }
            }
            else -> {}
        }
    }

    private fun quickNotice(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * resumed is set first, so startAudio and the mailbox see it. The global game kind, colours
     * and item lookup are set on every resume, not once.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        activeGame = GameKind.ESSENTIALS
        OptionColors.inGame = true
        OwnItemNames.lookup = itemNames
        refreshPrefs()
        goImmersive()
        // gl is null while setup is still running; startGame then checks resumed on its own.
        gl?.onResume()
        audio?.play()
        // onPause dismisses the presentation, so each resume builds it again, and showing it
        // closes the in-game window.
        showSecondScreen()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // Key and stick bits are cleared and a 0 is sent, so nothing stays held while paused.
        keyMask = 0
        stickMask = 0
        PcCore.pcInput(0)
        audio?.pause()
        // The resume state is queued on every pause, before gl.onPause. It is skipped once closing
        // is set, because closeGame has already decided whether to save.
        gl?.let { if (!closing) queueStateSave(it) }
        gl?.onPause()
        presentation?.dismiss()
        presentation = null
        secondScreen = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // closing ends the mailbox loop and stops frames. audio is released and set to null, so a
        // later write in onDrawFrame finds null.
        closing = true
        audio?.release()
        audio = null
        // The lookup is cleared only while it is still this activity's lambda, so one set by
        // another activity is left alone.
        if (OwnItemNames.lookup === itemNames) OwnItemNames.lookup = null
    }

    /**
     * Lays the window out under the system bars and hides them; a swipe shows them for a moment.
     */
    private fun goImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** Shows the companion on a second display, when there is one and it is wanted. */
    private fun showSecondScreen() {
        // Only one presentation at a time.
        if (presentation != null) return
        // The singleScreen preference skips looking for a display.
        val display = if (Prefs(this).singleScreen) null else Screens.second(this)
        if (display == null) return
        val shown = DualScreenPresentation(this, display) { ctx ->
            ComposeView(ctx).apply {
                setContent {
                    AppTheme {
                        CompanionScreen(snapshot, settings = pcSettings, battleInput = battleInput, back = companionBack)
                    }
                }
            }
        }
        // Errors from show() are caught, and the presentation is recorded only once it shows.
        if (runCatching { shown.show() }.isFailure) return
        presentation = shown
        secondScreen = true
        // The companion now lives on the other display, so an open window over the game is closed.
        closeWindow()
    }

    /** Opens the companion window over the game; no key may stay held while it is open. */
    fun openWindow() {
        // Refused with a second screen, while a notice covers the game, or when the window is
        // already open.
        if (secondScreen || notice != null || windowOpen) return
        windowOpen = true
        // Every input source is zeroed and sent, so the game sees all keys released. stickKeys is
        // reset so the first stick push in the window counts as fresh.
        keyMask = 0
        stickMask = 0
        touchMask = 0
        stickKeys = 0
        sendInput()
    }

    fun closeWindow() {
        if (!windowOpen) return
        windowOpen = false
        // Clears any focus left inside the window's views.
        windowView?.findFocus()?.clearFocus()
    }

    /** The companion window over the game; while it is open nothing reaches the engine. */
    private var windowOpen by mutableStateOf(false)
    /** The full-screen message shown while the game isn't running; null once it is. */
    private var notice: String? by mutableStateOf(tr("LOADING..."))

    private val companionKeys = CompanionKeys()
    /**
     * The latest snapshot, starting as an ESSENTIALS placeholder until the mailbox publishes one.
     */
    private var snapshot: SnapshotView by mutableStateOf(SnapshotView(true, game = GameKind.ESSENTIALS))

    /**
     * The companion window's back handler. back() returns false when nothing inside took the back,
     * and the caller then closes the window.
     */
    private val companionBack = CompanionBack()

    /**
     * The battle input shared by the in-game window and the second-screen companion.
     */
    private val battleInput = PcBattleInput()

    private var hudOn by mutableStateOf(true)

    private var hudStyle: com.garromex.app.companion.FieldHudStyle
        by mutableStateOf(com.garromex.app.companion.FieldHudStyle())
    private var touchStyle: com.garromex.app.companion.TouchControlsStyle
        by mutableStateOf(com.garromex.app.companion.TouchControlsStyle())
    /** Whether the game is on the field; the zoom applies only there. */
    private var onField by mutableStateOf(false)
    /**
     * Wild data for the HUD, copied from the companion on each mailbox read.
     */
    private var hudWild by mutableStateOf<List<HudWild>?>(null)

    /** Where the game's picture sits on the screen, as the core reports it. */
    private var picture by mutableStateOf<Rect?>(null)

    /** Pad bits from the touch controls. */
    @Volatile private var touchMask = 0
    /** Direction bits from the stick, kept apart from the key bits. */
    private var stickMask = 0
    /** Bits held briefly by a quick action. */
    private var pulseMask = 0

    /** BACK held for at least [BACK_HOLD_MS]; the release that follows does nothing. */
    private var backHeld = false
    /**
     * Uptime of the first BACK down, used by the hold timer.
     */
    private var backDownAt = 0L

    companion object {
        /**
         * A hold is detected on key repeats, so the close fires on the first repeat that arrives
         * 600 ms or more after the down.
         */
        private const val BACK_HOLD_MS = 600L

        /**
         * The intent extra carrying the path of the game's ini file.
         */
        const val EXTRA_GAME = "game"
        private const val TAG = "garromex/pc"
    }

    /** Pad bits from keys. */
    private var keyMask = 0

    private val quickActions: QuickActions = object : QuickActions {
        // Decides which quick actions the menu may show; run goes through runQuick like the menu's
        // own onRun.
        override fun offered(action: QuickAction): Boolean = when (action) {
            // With a second screen the companion is already shown there.
            QuickAction.COMPANION -> !secondScreen
            QuickAction.FF, QuickAction.SAVE_STATE -> true
            // A load with nothing saved is not offered.
            QuickAction.LOAD_STATE -> ini?.let { PcGames.quickState(this@PcGameActivity, it).isFile } == true
            else -> false
        }
        override fun run(action: QuickAction) = runQuick(action)
    }
    /**
     * The quick menu opened by the left stick button.
     */
    private val quickMenu = QuickMenuState().apply { onRun = { runQuick(it) } }
    /** The actions the quick menu shows. */
    private var quickShown by mutableStateOf(emptySet<QuickAction>())
    /**
     * The HUD panel's back handler, handed to the HUD through LocalCompanionBack. BACK, B and a
     * fresh touch B all call it.
     */
    private val hudBack = CompanionBack()
    /** The HUD's panel is open; keys then go to it instead of the game. */
    private var hudPanelOpen by mutableStateOf(false)

    /** Touch-control button bits to the pad bits the core reads. */
    private val CORE_TO_PAD = listOf(
        1 to 8, 2 to 0, 1024 to 9, 2048 to 1, 4 to 2, 8 to 3,
        64 to 4, 128 to 5, 32 to 6, 16 to 7, 512 to 10, 256 to 11,
    )

    /** The touch buttons the PC games have no use for. */
    private val PC_UNAVAILABLE = TouchButton.entries.filter { it.extra }.toSet()

    /** Direction bits of the stick while the window is open, so only fresh ones step the menu. */
    private var stickKeys = 0

    /**
     * Keys are routed in this order: HUD panel, BACK, open window, quick menu, pad keys, and last
     * the two stick buttons. Each earlier branch returns before the later ones.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The HUD's panel takes BACK and B as its own back.
        if (hudPanelOpen && !windowOpen &&
            (event.keyCode == KeyEvent.KEYCODE_BACK || bitFor(event.keyCode) == 0)) {
            // Bit 0 is B (X, ESCAPE and BUTTON_B). Both DOWN and UP are swallowed, and only the UP
            // acts, so one press gives one back.
            if (event.action == KeyEvent.ACTION_UP) hudBack.back()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // With the game running and no second screen, BACK works as a tap/hold key.
            if (!secondScreen && started) {
                // A tap toggles the window, a hold closes the game.
                val now = SystemClock.uptimeMillis()
                when (event.action) {
                    // The first DOWN starts the timer, and the repeated DOWNs of a held key check
                    // it. After 600 ms the game closes, saving its resume state.
                    KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                        backDownAt = now
                        backHeld = false
                    } else if (!backHeld && now - backDownAt >= BACK_HOLD_MS) {
                        backHeld = true
                        closeGame()
                    }
                    // The release after a hold does nothing. Otherwise a tap opens the window, or
                    // inside it goes back one level, closing the window when nothing took the
                    // back.
                    KeyEvent.ACTION_UP -> if (!backHeld) {
                        if (!windowOpen) openWindow()
                        else if (!companionBack.back()) closeWindow()
                    }
                }
                return true
            }
            // Otherwise a BACK the companion doesn't take needs a second press within 2 s. Before
            // the core starts, the first press closes at once.
            if (event.action == KeyEvent.ACTION_UP && !companionBack.back()) {
                val now = SystemClock.uptimeMillis()
                if (now - lastBack >= 2000L && started) {
                    lastBack = now
                    Toast.makeText(this, tr("Press BACK again to close the game"), Toast.LENGTH_SHORT).show()
                } else closeGame()
            }
            return true
        }
        if (windowOpen) {
            // Only DOWNs become menu keys, with repeats marked. Pad keys are consumed so they
            // never reach the game, and other keys go to the views.
            if (event.action == KeyEvent.ACTION_DOWN) {
                menuKeyFor(event.keyCode)?.let { menuKey(it, event.repeatCount > 0) }
            }
            return bitFor(event.keyCode) >= 0 || super.dispatchKeyEvent(event)
        }
        // All keys except the two stick buttons.
        if (event.keyCode != KeyEvent.KEYCODE_BUTTON_THUMBL && event.keyCode != KeyEvent.KEYCODE_BUTTON_THUMBR) {
            if (quickMenu.open) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    menuKeyFor(event.keyCode)?.let { quickMenu.key(it) }
                }
                // A menu key can close the quick menu, and the zoom then comes back.
                if (!quickMenu.open) applyZoom()
                return bitFor(event.keyCode) >= 0 || super.dispatchKeyEvent(event)
            }
            val bit = bitFor(event.keyCode)
            if (bit < 0) return super.dispatchKeyEvent(event)
            // With the HUD panel open, pad keys go to the views rather than the game.
            if (hudPanelOpen) return super.dispatchKeyEvent(event)
            when (event.action) {
                // Each key owns one bit. DPAD_LEFT down sets 1 shl 6 = 0x40, and its up clears
                // only that bit, leaving other held keys set.
                KeyEvent.ACTION_DOWN -> keyMask = keyMask or (1 shl bit)
                KeyEvent.ACTION_UP -> keyMask = keyMask and (1 shl bit).inv()
            }
            // Only a DOWN from a source other than a touchscreen marks a physical pad.
            if (event.action == KeyEvent.ACTION_DOWN && !physicalPadUsed &&
                (event.source and InputDevice.SOURCE_TOUCHSCREEN) == 0) {
                physicalPadUsed = true
            }
            sendInput()
            return true
        }
        // The right stick button steps the zoom, the left one opens the quick menu.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !hudPanelOpen) {
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                stepZoom()
            } else {
                // Held keys and stick are released before the quick menu opens.
                if (!quickMenu.open) {
                    keyMask = 0
                    stickMask = 0
                    sendInput()
                }
                quickMenu.trigger(true)
                // applyZoom drops the zoom while the menu is open.
                applyZoom()
            }
        }
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if ((event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK &&
            event.action == MotionEvent.ACTION_MOVE) {
            if (quickMenu.open) {
                val x = event.getAxisValue(MotionEvent.AXIS_X)
                val y = event.getAxisValue(MotionEvent.AXIS_Y)
                // The stick aims only past a radius of 0.6 (0.6² = 0.36), so a stick near rest
                // leaves the aim alone.
                if (x * x + y * y > 0.36f) quickMenu.aim(x, y)
                return true
            }
            // The stick, or the hat when the stick rests.
            val x = event.getAxisValue(MotionEvent.AXIS_X).takeIf { abs(it) > 0.5f }
                ?: event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val y = event.getAxisValue(MotionEvent.AXIS_Y).takeIf { abs(it) > 0.5f }
                ?: event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            // These are the bits bitFor gives the d-pad: 0x40 is bit 6 left, 0x80 bit 7 right,
            // 0x10 bit 4 up and 0x20 bit 5 down.
            var bits = if (x < -0.5f) 0x40 else 0
            if (x > 0.5f) bits = bits or 0x80
            if (y < -0.5f) bits = bits or 0x10
            if (y > 0.5f) bits = bits or 0x20
            if (windowOpen) {
                // Only directions newly pushed since the last event step the menu, so a held stick
                // moves once. Going from 0x10 to 0x30 leaves fresh 0x20, one DOWN.
                val fresh = bits and stickKeys.inv()
                stickKeys = bits
                for ((bit, key) in listOf(4 to MenuKey.UP, 5 to MenuKey.DOWN, 6 to MenuKey.LEFT, 7 to MenuKey.RIGHT)) {
                    if ((1 shl bit) and fresh != 0) menuKey(key, false)
                }
                return true
            }
            // stickMask is replaced whole, so centring the stick clears its bits.
            stickMask = bits
            sendInput()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Maps through bitFor, so every key bound to a pad bit drives the same menu key. Bits 12 to 15
     * (L2, R2 and the stick buttons) have none.
     */
    private fun menuKeyFor(code: Int): MenuKey? = when (bitFor(code)) {
        0 -> MenuKey.B
        1 -> MenuKey.Y
        2 -> MenuKey.SELECT
        3 -> MenuKey.START
        4 -> MenuKey.UP
        5 -> MenuKey.DOWN
        6 -> MenuKey.LEFT
        7 -> MenuKey.RIGHT
        8 -> MenuKey.A
        9 -> MenuKey.X
        10 -> MenuKey.L
        11 -> MenuKey.R
        else -> null
    }

    /**
     * B goes back inside the window first and closes it only when nothing took the back. START
     * closes the window. Repeats of either are ignored, and every other key goes to companionKeys
     * with its repeat flag.
     */
    private fun menuKey(key: MenuKey, repeat: Boolean) {
        when (key) {
            MenuKey.B -> if (!repeat && !companionBack.back()) closeWindow()
            MenuKey.START -> if (!repeat) closeWindow()
            else -> companionKeys.key(key, repeat)
        }
    }

    private fun sendInput() {
        // A bit held by any source stays on until every source lets it go; pcGameMask turns the
        // combined bits into what pcInput is given.
        PcCore.pcInput(pcGameMask(keyMask or stickMask or touchMask or pulseMask))
    }

    /**
     * Each CORE_TO_PAD pair is a touch-button bit and the pad bit index it sets. Example: gba 5 (1
     * or 4) gives (1 shl 8) or (1 shl 2) = 0x104.
     */
    private fun touchBits(gba: Int): Int {
        var bits = 0
        for ((button, pad) in CORE_TO_PAD) {
            if (button and gba != 0) bits = bits or (1 shl pad)
        }
        return bits
    }

    /** The on-screen pad; in AUTO mode it shows until a physical pad is used or connected. */
    @Composable
    private fun Touch() {
        val t = touchStyle
        val visible = when (t.show) {
            TouchShow.ALWAYS -> true
            TouchShow.AUTO -> !physicalPadUsed && !Controllers.anyConnected()
            TouchShow.NEVER -> false
        }
        // SideEffect runs after a successful composition, so shownTouch matches what was actually
        // drawn.
        androidx.compose.runtime.SideEffect {
            shownTouch = visible && notice == null
        }
        if (!visible || notice != null) return
        val ally = remember {
            // remember keeps one TouchInput across recompositions. Its callback reads the fields
            // directly, so it always sees their current values.
            TouchInput({ press, touch ->
                val gba = press or touch
                val f = touchBits(gba)
                if (hudPanelOpen) {
                    // With the panel open only a fresh B reaches it, as a back.
                    if ((f and 1) != 0 && (touchMask and 1) == 0)
                        runOnUiThread { hudBack.back() }
                    touchMask = f
                    return@TouchInput
                }
                touchMask = f
                sendInput()
            })
        }
        // Without a wide aspect the pad lays out for a 4:3 picture.
        val aspect = wideAspect ?: (4f / 3f)
        TouchControls(
            t, portrait = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT,
            input = ally, modifier = Modifier.fillMaxSize(), gameAspect = aspect,
            dsButtons = true,
            onPlaced = { p ->
                touchRects = p.items.map { item -> Rect(item.left, item.top, item.right, item.bottom) }
            },
            unavailableButtons = PC_UNAVAILABLE,
        )
    }

    @Composable
    private fun Hud() {
        // Nothing is drawn while the notice covers the screen.
        if (notice != null) return
        // The HUD also hides while the window is open.
        val shown = fieldHudShown(hudOn, false, onField, snapshot) && !windowOpen
        androidx.compose.runtime.SideEffect {
            hudShown = shown
        }
        androidx.compose.runtime.CompositionLocalProvider(LocalCompanionBack provides hudBack) {
        FieldHud(
            snapshot, shown = shown, style = hudStyle,
            gameRect = picture,
            // The HUD keeps clear of the touch buttons while they show.
            underPad = if (shownTouch) touchRects else emptyList(),
            wild = hudWild,
            onMenu = if (!secondScreen) { { openWindow() } } else null,
            onPanelToggle = { hudPanelOpen = it; if (it) { keyMask = 0; stickMask = 0; sendInput() }; applyZoom() },
        )
        QuickMenu(quickMenu, snapshot, quickActions, quickShown, hudStyle.look)
        }
    }

    @Composable
    private fun Window() {
        if (secondScreen || notice != null) return
        // The window's size is needed to pick the layout.
        val window = windowView ?: return
        val metrics = resources.displayMetrics
        // At least 2.5 inches each way.
        val large = min(window.width / metrics.xdpi, window.height / metrics.ydpi) >= 2.5f
        PcCompanionWindow(
            windowOpen, snapshot, companionBack, companionKeys, battleInput, pcSettings,
            ::openWindow, ::closeWindow, { closeGame() },
            { key, down, start -> sendFocusKey(window, key, down, start) },
            large, !hudShown,
        )
    }

    @Composable
    private fun Notice() {
        // Covers the whole screen with a backdrop and centred text while notice is set. It starts
        // as LOADING and becomes null once the game runs, or once the resume load lands.
        notice?.let { text ->
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = androidx.compose.ui.Alignment.TopStart,
            ) {
                AppBackdrop()
                OptionTitleWindow(
                    title = text,
                    metrics = rememberGbaTextMetrics(),
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    lines = 3,
                )
            }
        }
    }

    /** The pad bit a key drives, or -1 for a key the game doesn't take. */
    private fun bitFor(code: Int): Int = when (code) {
        // Keyboard and gamepad keys share bits: X, ESCAPE and BUTTON_B all drive 0, and Z, SPACE,
        // ENTER and BUTTON_A drive 8. dispatchKeyEvent, menuKeyFor and the stick bits all rely on
        // these numbers.
        KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B -> 0
        KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_A -> 8
        KeyEvent.KEYCODE_BUTTON_X -> 9
        KeyEvent.KEYCODE_BUTTON_Y -> 1
        KeyEvent.KEYCODE_DPAD_UP -> 4
        KeyEvent.KEYCODE_DPAD_DOWN -> 5
        KeyEvent.KEYCODE_DPAD_LEFT -> 6
        KeyEvent.KEYCODE_DPAD_RIGHT -> 7
        KeyEvent.KEYCODE_BUTTON_L1 -> 10
        KeyEvent.KEYCODE_BUTTON_R1 -> 11
        KeyEvent.KEYCODE_BUTTON_L2 -> 12
        KeyEvent.KEYCODE_BUTTON_R2 -> 13
        // The stick buttons get bits 14 and 15, but dispatchKeyEvent handles them separately and
        // never puts them into keyMask.
        KeyEvent.KEYCODE_BUTTON_THUMBL -> 14
        KeyEvent.KEYCODE_BUTTON_THUMBR -> 15
        KeyEvent.KEYCODE_BUTTON_START -> 3
        KeyEvent.KEYCODE_BUTTON_SELECT -> 2
        else -> -1
    }

}
