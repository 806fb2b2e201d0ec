package com.garromex.app

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.garromex.app.companion.LinkPlayFlow
import com.garromex.app.companion.data.StateResume
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.LinkLeaveConfirmation
import com.garromex.app.companion.ui.LinkPlayChrome
import com.garromex.app.companion.ui.LinkPlayMessage
import com.garromex.app.companion.ui.LinkSetupScreen
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import com.garromex.app.game.FramePacer
import com.garromex.app.game.LinkFramePump
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * The link-cable session, opened by the library's LINK tool: the setup page ([LinkSetupScreen] on
 * [LinkPlayFlow]'s setup, its games the library's GBA ROMs), then the chosen games run together
 * by [LinkCore], each in a [LinkGameView] of a [LinkGrid] under [LinkPlayChrome]. The native
 * session opens and closes with this activity through [LinkSessionLifecycle]; a tap or L2 / R2
 * picks the game the keys go to.
 */
class LinkActivity : ComponentActivity() {
    private lateinit var prefs: Prefs
    private val flow = LinkPlayFlow<File>()
    private val session = LinkSessionLifecycle(slot, { isFinishing }, ::startPlaying, ::closeNative)
    private val labels = HashMap<File, String>()
    private var grid: LinkGrid? = null
    private var views: List<LinkGameView> = emptyList()
    /** The ROMs on their own saves in the running session: their resume files are set aside on close. */
    private var primary: List<File> = emptyList()
    private var savesFinished = false
    private val input = GbaInput()
    @Volatile private var focus = 0
    @Volatile private var keys = 0
    private var fast by mutableStateOf(false)
    @Volatile private var running = false
    private var loop: Thread? = null
    private var audio: AudioTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        onBackPressedDispatcher.addCallback(this) { flow.back(::finish) }
        setContent { AppTheme { Surface(Modifier.fillMaxSize()) { Screen() } } }
    }

    override fun onResume() {
        super.onResume()
        session.resume()
    }

    override fun onPause() {
        super.onPause()
        session.pause()
        stopLoop()
        input.releaseAll()
        keys = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        session.destroy()
        audio?.release()
        audio = null
    }

    private fun romLabel(rom: File): String = labels.getOrPut(rom) { GameTitles.label(this, prefs, rom) }

    /** Offers the library's GBA games for [slot]. */
    private fun pick(slot: Int) {
        val scan = flow.setup.begin(slot) ?: return
        lifecycleScope.launch {
            val roms = withContext(Dispatchers.IO) { RomFolder.libraryRoms(this@LinkActivity, prefs).filter { it.extension.equals("gba", ignoreCase = true) } }
            flow.setup.ready(scan, roms.sortedBy { romLabel(it).lowercase() })
        }
    }

    /** Prepares each game's save (a repeated game plays on a save of its own) and opens the linked cores. */
    private fun start() {
        val games = flow.beginStart() ?: return
        if (!session.beginOpen()) return flow.startFailed(tr("The last link session is still closing. Try again in a moment."))
        thread(name = "link-open") {
            val prepared = LinkSavePaths.prepare(games, { SaveFileEdits.recover(this) }, { SavesLocation.saveFor(this, prefs, it).toOkioPath() }) { save ->
                runCatching { FileSystem.SYSTEM.createDirectories(save.parent!!) }.exceptionOrNull()?.let { tr("Can't write the save {0}", save) }
            }
            val opened = prepared is LinkSavePaths.Preparation.Ready &&
                LinkCore.pkLinkOpen(games.map { it.path }.toTypedArray(), prepared.paths.map { it.toString() }.toTypedArray())
            runOnUiThread {
                if (!opened) session.openFailed { if (prepared is LinkSavePaths.Preparation.Failed) flow.startFailed(prepared.reason) else flow.startFailed() }
                else session.openSucceeded { show(games, (prepared as LinkSavePaths.Preparation.Ready).primarySlots) }
            }
        }
    }

    /** One view per game in a new grid, the first game focused. */
    private fun show(games: List<File>, primarySlots: List<Int>) {
        primary = primarySlots.map(games::get)
        val shown = LinkGrid(this)
        views = games.indices.map { i ->
            LinkGameView(this, i, LinkCore.pkLinkVideoWidth(i), LinkCore.pkLinkVideoHeight(i), ::focusOn).also(shown::addView)
        }
        grid = shown
        val rate = LinkCore.pkLinkSampleRate()
        if (audio == null && rate > 0) audio = runCatching {
            val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(min, rate / 10 * 4)).build()
        }.getOrNull()
        focusOn(0)
        flow.opened()
    }

    /** The keys go to game [index] from now on; the one before lets go of its keys. */
    private fun focusOn(index: Int) {
        input.releaseAll()
        keys = 0
        focus = index
        views.forEachIndexed { i, v -> v.focused = i == index }
    }

    /** Runs the linked cores at the GBA's frame rate, paced by a [FramePacer] (FF: [FAST_FRAMES] times as fast), until paused or closed. */
    private fun startPlaying() {
        if (loop != null) return
        val shown = views
        // The keys go to the focused game (the others' are cleared as the focus moves); its sound is read, the others' drained on focus.
        val pump = LinkFramePump(shown.size, LinkCore::pkLinkSetKeys, LinkCore::pkLinkReadAudio)
        val pacer = FramePacer()
        running = true
        audio?.play()
        loop = thread(name = "link-play") {
            var next = System.nanoTime()
            while (running) {
                val frames = pacer.framesAt(System.nanoTime() / 1e9, if (fast) FAST_FRAMES.toDouble() else 1.0)
                for (f in 1..frames) {
                    pump.prepare(focus, keys)
                    if (!LinkCore.pkLinkRunFrame()) {
                        running = false
                        runOnUiThread { flow.fault() }
                        break
                    }
                    // The focused game's sound is heard, at normal pitch only.
                    val n = pump.readFocusedAudio()
                    if (f == 1 && n > 0) audio?.write(pump.audio, 0, n, AudioTrack.WRITE_NON_BLOCKING)
                }
                shown.forEachIndexed { i, v -> v.publish { LinkCore.pkLinkCopyVideo(i, it) } }
                next += FRAME_NS
                val wait = next - System.nanoTime()
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) else next = System.nanoTime()
            }
        }
    }

    private fun stopLoop() {
        running = false
        loop?.join()
        loop = null
        audio?.pause()
    }

    /**
     * Closes the cores (they may run up to [CLOSE_FRAMES] frames to finish a save), then sets the
     * resume files of the games played on their own saves aside: those saves moved on without them.
     */
    private fun closeNative(done: () -> Unit) {
        stopLoop()
        val games = primary
        thread(name = "link-close") {
            LinkCore.pkLinkClose(CLOSE_FRAMES)
            val finished = games.map { rom ->
                SaveStates.of(this, SaveStates.crc32(rom), prefs).files.let { StateResume.startFresh(it); FileSystem.SYSTEM.exists(it.freshBootFile) }
            }.all { it }
            runOnUiThread {
                savesFinished = finished
                done()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (flow.phase != LinkPlayFlow.Phase.PLAYING || views.isEmpty() || event.action == KeyEvent.ACTION_MULTIPLE) return super.dispatchKeyEvent(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_L2 -> views.size - 1
            KeyEvent.KEYCODE_BUTTON_R2 -> 1
            else -> 0
        }
        if (step != 0) {
            if (down && event.repeatCount == 0) focusOn((focus + step) % views.size)
            return true
        }
        if (!input.keyBits.containsKey(event.keyCode)) return super.dispatchKeyEvent(event)
        input.onKey(event.keyCode, down)
        keys = input.keys
        return true
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (flow.phase != LinkPlayFlow.Phase.PLAYING || !input.onMotion(event)) return super.dispatchGenericMotionEvent(event)
        keys = input.keys
        return true
    }

    @Composable
    private fun Screen() {
        val m = rememberGbaTextMetrics()
        when (flow.phase) {
            LinkPlayFlow.Phase.SETUP, LinkPlayFlow.Phase.STARTING -> LinkSetupScreen(
                flow.setup, m, flow.phase == LinkPlayFlow.Phase.STARTING, ::romLabel, { it.absolutePath }, ::pick, ::start, ::finish,
            )
            LinkPlayFlow.Phase.PLAYING -> Box(Modifier.fillMaxSize()) {
                grid?.let { shown -> AndroidView({ shown }, Modifier.fillMaxSize()) }
                LinkPlayChrome(m, fastForwardOn = fast, onFast = { fast = !fast }, onBack = flow::requestLeave)
                if (flow.confirmingLeave) LinkLeaveConfirmation(m, { flow.leave { session.close { if (flow.closed(savesFinished)) finish() } } }, flow::dismissLeave)
            }
            LinkPlayFlow.Phase.CLOSING -> LinkPlayMessage(tr("Closing the games…"), m)
        }
        flow.notice?.let { OptionConfirm(tr("LINK PLAY"), it, tr("OK"), m, { flow.notice = null }, { flow.notice = null }, cancelLabel = null) }
    }

    companion object {
        /** One link session at a time: a new one opens once the last one's cores have closed. */
        private val slot = LinkSessionLifecycle.Slot()
        /** Frames run per frame while FF is on. */
        private const val FAST_FRAMES = 3
        /** Frames the cores may run on close to finish a save in progress. */
        private const val CLOSE_FRAMES = 600
        /** One GBA frame (59.73 Hz). */
        private const val FRAME_NS = 16_742_706L
    }
}
