package com.garromex.app

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.game.FramePacer
import okio.Path

/**
 * Whole number of emulated frames to run per display refresh when
 * fast-forwarding at [speed]; 0 when [speed] is not above 1, not finite, or
 * not (within 0.01) a whole multiple of [refreshesPerFrame].
 */
internal fun ffFramesPerRefresh(speed: Float, refreshesPerFrame: Int): Int {
  // A non-positive divisor would give an infinite ratio, so it returns 0 first.
  if (speed <= 1f || !speed.isFinite() || refreshesPerFrame <= 0) return 0
  val ratio = speed / refreshesPerFrame
  // Speed 4 at 2 refreshes gives 2; speed 3 gives ratio 1.5, which rounds to 2 but misses the
  // tolerance, so 0.
  val whole = ratio.roundToInt()
  // whole >= 1 rejects ratios under 0.5, e.g. speed 1.5 at 4 refreshes.
  return if (whole >= 1 && abs(ratio - whole) < 0.01f) whole else 0
}

/** Pacing thresholds: CATCH_UP under 3/8 of the buffer, HOLD over 7/10, ON_TICK between. */
internal fun vsyncPace(queued: Int, bufferFrames: Int): VsyncPace = when {
  // With a zero buffer, any queued frame would exceed the threshold and hold forever.
  bufferFrames <= 0 -> VsyncPace.ON_TICK
  // Multiplying before dividing keeps integer precision; with a 16-frame buffer, CATCH_UP is below
  // 6 and HOLD is above 11.
  queued < bufferFrames * 3 / 8 -> VsyncPace.CATCH_UP
  queued > bufferFrames * 7 / 10 -> VsyncPace.HOLD
  else -> VsyncPace.ON_TICK
}

/** While held, a pending stop wins over a pending save; otherwise the loop holds. Unheld, it runs. */
fun EmulatorEngine.Companion.loopAction(
  held: Boolean,
  stopRequested: Boolean,
  saveRequested: Boolean,
): LoopAction = when {
  // Order matters: stop is checked before save, so a pending save is dropped on stop.
  !shouldRunFrame(held) && stopRequested -> LoopAction.STOP
  !shouldRunFrame(held) && saveRequested -> LoopAction.SAVE_STATE
  !shouldRunFrame(held) -> LoopAction.HOLD
  else -> LoopAction.RUN
}

/** Blocked states refuse every load except the resume one. */
fun EmulatorEngine.Companion.refuseLoad(statesBlocked: Boolean, isResume: Boolean): Boolean =
  statesBlocked && !isResume

/**
 * Rewind is refused under the same block, with no resume exception.
 */
fun EmulatorEngine.Companion.rewindAllowed(statesBlocked: Boolean): Boolean = !statesBlocked

/**
 * loopAction builds on this; a held loop never runs a frame.
 */
fun EmulatorEngine.Companion.shouldRunFrame(held: Boolean): Boolean = !held

/**
 * Runs the core on its own thread: one frame per tick with the keys of [input], and between
 * frames the jobs posted with [postToEmu] (state writes and reads, co-op calls). [running] is
 * true from [start] until [stop]; [held] pauses frames while jobs still run.
 */
class EmulatorEngine(
    private val input: GbaInput,
    /** Asked each frame for the field state; null leaves it unread. */
    private val readFieldState: (() -> Int)? = null,
) {
    private val jobs = ConcurrentLinkedQueue<() -> Unit>()
    private var thread: Thread? = null
    @Volatile private var stopRequested = false

    @Volatile var running = false
        private set
    @Volatile var held = false
    /** Frames run per tick: 1 at normal speed, more while fast-forwarding. */
    @Volatile var speed = 1
    /** Asked each tick for the speed to run at instead of [speed] (the game's runtime); fractions carry over, infinity runs unpaced. */
    @Volatile var pace: (() -> Float)? = null
    /** The speed the last tick ran at. */
    @Volatile var rate = 1f
        private set
    /** Paces the frames to the game's own rate against the clock (the host sets [FramePacer.fps] for a DS game). */
    val pacer = FramePacer()
    /** Called on the emulator thread after each frame; [last] is false for the frames a fast-forward tick skips. */
    @Volatile var onFrame: ((last: Boolean) -> Unit)? = null
    /** Called on the emulator thread with each tick's held keys; gives the keys the core gets (scripted keys merged in). */
    @Volatile var mergeKeys: ((held: Int) -> Int)? = null

    /** The core's FIELD_ flags of the last frame (see MgbaCore). */
    @Volatile var fieldState = 0
        private set
    val onField = mutableStateOf(false)
    val dsTouchWanted = mutableStateOf(false)
    val riding: Boolean get() = fieldState and MgbaCore.FIELD_BIKE != 0
    val flightState: Int get() = if (running) MgbaCore.pkFlightState() else 0

    fun start() {
        if (running) return
        running = true
        stopRequested = false
        thread = Thread({ loop() }, "emu").apply { start() }
    }

    /** Stops after the jobs already posted; returns once the loop has ended. */
    fun stop() {
        stopRequested = true
        thread?.join(2_000)
        thread = null
    }

    /** Runs [job] on the emulator thread between frames; inline when the engine is not running. */
    fun postToEmu(job: () -> Unit) {
        val queued = synchronized(jobs) { running && jobs.add(job) }
        if (!queued) job()
    }

    private fun <T> onEmu(fallback: T, job: () -> T): T {
        if (!running || Thread.currentThread() === thread) return job()
        var out = fallback
        val done = CountDownLatch(1)
        postToEmu { try { out = job() } finally { done.countDown() } }
        return if (done.await(5, TimeUnit.SECONDS)) out else fallback
    }

    fun writeCoreState(path: Path): Boolean = onEmu(false) { MgbaCore.pkSaveState(path.toString()) }

    fun readManualState(path: Path): Boolean = onEmu(false) { MgbaCore.pkLoadState(path.toString()) }

    /** What a state keeps beside it (its `.ra` sidecar): the RetroAchievements progress, taken between frames. */
    fun stateSnapshot(): ByteArray = onEmu(ByteArray(0)) { RetroAchievements.session.serializeProgress() }

    /** The current picture as PNG bytes, or null with no picture. */
    fun stateThumbnail(): ByteArray? = onEmu(null) {
        val w = MgbaCore.pkVideoWidth()
        val h = MgbaCore.pkVideoHeight()
        if (w <= 0 || h <= 0) return@onEmu null
        val pixels = IntArray(w * h)
        val buffer = MgbaCore.pkVideoBuffer().order(ByteOrder.nativeOrder()).asIntBuffer()
        buffer.get(pixels, 0, minOf(pixels.size, buffer.remaining()))
        val bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Whether the state before a battle can be taken now, for a retry (the slots' retry file keeps it, StateSlotController.captureRetry). */
    fun captureRetry(): Boolean = onEmu(false) {
        val tmp = File.createTempFile("state", ".ss")
        try { MgbaCore.pkSaveState(tmp.path) } finally { tmp.delete() }
    }

    private fun loop() {
        val frameNanos = 1_000_000_000L / 60
        var next = System.nanoTime()
        var ticks = 0
        try {
            while (true) {
                while (true) (jobs.poll() ?: break).invoke()
                when (EmulatorEngine.loopAction(held, stopRequested, false)) {
                    LoopAction.STOP -> break
                    LoopAction.SAVE_STATE -> Unit
                    LoopAction.HOLD -> { pacer.reset(); Thread.sleep(5) }
                    LoopAction.RUN -> {
                        if (stopRequested) break
                        // Turbo buttons are pressed for 2 frames and let go for 2.
                        ticks++
                        val held = input.keys or if (ticks and 2 == 0) input.turboLatch else 0
                        MgbaCore.pkSetKeys(mergeKeys?.invoke(held) ?: held)
                        val pace = this.pace?.invoke()
                        rate = pace ?: speed.coerceAtLeast(1).toFloat()
                        if (rate.isInfinite()) {
                            // Unpaced: frames run until this tick's time is up; the last of them is shown.
                            val end = next + frameNanos
                            do {
                                MgbaCore.pkRunFrame()
                                val last = System.nanoTime() >= end
                                onFrame?.invoke(last)
                            } while (!last)
                        } else {
                            // The pacer's credit carries fractions over (1.5x runs 1 and 2 frames in turn) and a late tick catches up a few frames.
                            val frames = pacer.framesAt(System.nanoTime() / 1e9, rate.toDouble().coerceIn(1.0 / 64, 64.0))
                            for (i in 1..frames) {
                                MgbaCore.pkRunFrame()
                                onFrame?.invoke(i == frames)
                            }
                        }
                        readFieldState?.let { read ->
                            fieldState = read()
                            onField.value = fieldState and MgbaCore.FIELD_KNOWN != 0 &&
                                fieldState and (MgbaCore.FIELD_BATTLE or MgbaCore.FIELD_MENU or MgbaCore.FIELD_TEXT) == 0
                        }
                        next += frameNanos
                        val wait = next - System.nanoTime()
                        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) else next = System.nanoTime()
                    }
                }
            }
        } finally {
            synchronized(jobs) { running = false }
            while (true) (jobs.poll() ?: break).invoke()
        }
    }

    companion object
}
