/*
 * Implements the bug report dialog's operations by running each slow step on a fresh daemon thread
 * and delivering the result back through the main looper. send and share first start screenshot
 * capture on the calling thread, then hand a Pending to the worker, which blocks on it before
 * building the report with BugReports; preview builds only the text. Capture requests one
 * PixelCopy per listed screen, PNG-encodes each success on its own thread, and counts every screen
 * down on a shared latch whether it succeeded, failed or was skipped, so the wait ends as soon as
 * all are accounted for. history, queued and copy run directly on the caller's thread.
 */
package com.garromex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.Window
import com.garromex.app.diag.BugKind
import com.garromex.app.diag.BugReportHost
import com.garromex.app.diag.BugReportMessages
import com.garromex.app.diag.BugReportOutcome
import com.garromex.app.diag.BugReportPastRow
import com.garromex.app.diag.BugReportSendResult
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The bug report dialog's host, backed by [BugReports]. Sharing is offered only where the
 * caller can type.
 */
class AndroidBugReportHost(
    private val activity: Activity,
    override val canType: Boolean,
    /** What is currently on screen, one labelled capture source per entry. */
    private val screens: (() -> List<Pair<String, ScreenSource>>)? = null,
) : BugReportHost {

    /** A capturable surface: a SurfaceView or a whole window. */
    sealed interface ScreenSource {
        class Surface(val view: SurfaceView) : ScreenSource
        /**
         * A window capture's bitmap is sized from these fields rather than from the window itself.
         */
        class OfWindow(val window: Window, val width: Int, val height: Int) : ScreenSource
    }

    /**
     * Screenshots are offered only when a screen supplier was given.
     */
    override val canScreenshot: Boolean get() = screens != null
    override val canShare: Boolean get() = canType

    private val main = Handler(Looper.getMainLooper())

    /**
     * Daemon threads do not keep the process alive while a job is still running or blocked.
     */
    private fun work(name: String, job: () -> Unit) = Thread({ job() }, name).apply {
        isDaemon = true
        start()
    }

    override fun preview(kind: BugKind, note: String, done: (String) -> Unit) {
        work("bug-report-preview") {
            val text = runCatching {
                BugReports.content(activity, kind, note).text()
            }.getOrElse { "(${it.message})" }
            main.post { done(text) }
        }
    }

    override fun send(
        kind: BugKind,
        note: String,
        screenshots: Boolean,
        done: (BugReportOutcome) -> Unit,
    ) {
        // Grab pixels immediately (only a pending request), encode off the UI thread.
        val shots = if (screenshots) captureAll() else null
        work("bug-report-send") {
            val outcome = runCatching {
                // shots?.get() blocks this worker up to four seconds for encoding to finish;
                // without screenshots an empty list is passed.
                val content = BugReports.build(activity, kind, note, shots?.get() ?: emptyList())
                // Done carries its code into Sent, Queued stays Queued, and Refused becomes Failed
                // with a message built from the refusal reason.
                when (val result = BugReports.send(activity, content)) {
                    is BugReportSendResult.Done -> BugReportOutcome.Sent(result.code)
                    is BugReportSendResult.Queued -> BugReportOutcome.Queued
                    is BugReportSendResult.Refused -> {
                        BugReportOutcome.Failed(BugReportMessages.refusal(result.reason))
                    }
                }
            }.getOrElse {
                // Any exception from building, sending or waiting becomes Failed, using the
                // message or, when that is null, the exception's simple class name.
                BugReportOutcome.Failed(BugReportMessages.buildFailed(it.message ?: it.javaClass.simpleName))
            }
            main.post { done(outcome) }
        }
    }

    override fun share(kind: BugKind, note: String, screenshots: Boolean, done: (String?) -> Unit) {
        val shots = if (screenshots) captureAll() else null
        work("bug-report-share") {
            val built = runCatching { BugReports.build(activity, kind, note, shots?.get() ?: emptyList()) }
            // Only building runs off the UI thread; sharing itself runs on main, and done gets
            // null on success or a failure message.
            main.post {
                built.onSuccess { content ->
                    val shared = runCatching { BugReports.share(activity, content) }
                    done(if (shared.isSuccess) null else BugReportMessages.shareFailed())
                }.onFailure { done(BugReportMessages.buildFailed(it.message ?: it.javaClass.simpleName)) }
            }
        }
    }

    override fun copy(code: String) {
        // Clipboard failures are swallowed, so copy gives the caller no feedback.
        runCatching {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("GarroMex bug report", code))
        }
    }

    override fun history(): List<BugReportPastRow> {
        // Each entry's at is read as epoch milliseconds and shown in the device's short date and
        // time style.
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        return BugReports.history(activity).map {
            BugReportPastRow(it.code, format.format(Date(it.at)), it.kind, it.game)
        }
    }

    override fun queued(): Int = BugReports.queuedCount(activity)

    /**
     * Requests one pixel copy per screen now, with callbacks on the main looper; each finished
     * copy is PNG-encoded on its own thread, and [Pending.get] waits up to four seconds for them.
     */
    private fun captureAll(): Pending {
        // A missing or throwing supplier counts as no screens, so the latch starts at zero and get
        // returns an empty list at once.
        val shots = runCatching { screens?.invoke() }.getOrNull() ?: emptyList()
        val out = Collections.synchronizedList(mutableListOf<Pair<String, ByteArray>>())
        val remaining = CountDownLatch(shots.size)
        shots.forEach { (label, source) ->
            val (width, height) = when (source) {
                is ScreenSource.Surface -> source.view.width to source.view.height
                is ScreenSource.OfWindow -> source.width to source.height
            }
            // A screen with no size still counts down, so the wait does not sit out the full
            // timeout on its account.
            if (width <= 0 || height <= 0) {
                remaining.countDown()
                return@forEach
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // This listener runs on main because main is the handler passed to each request below.
            val listener = PixelCopy.OnPixelCopyFinishedListener { result ->
                if (result == PixelCopy.SUCCESS) {
                    work("bug-report-png") {
                        runCatching {
                            val png = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
                            out.add(label to png.toByteArray())
                        }
                        // Counting down after runCatching means a failed encode still releases the
                        // waiter, just without adding a shot.
                        remaining.countDown()
                    }
                } else {
                    remaining.countDown()
                }
            }
            // If a request throws, its listener never fires, so onFailure counts that screen down
            // instead.
            runCatching {
                when (source) {
                    is ScreenSource.Surface -> PixelCopy.request(source.view, bitmap, listener, main)
                    is ScreenSource.OfWindow -> PixelCopy.request(source.window, bitmap, listener, main)
                }
            }.onFailure { remaining.countDown() }
        }
        return Pending {
            // The await result is ignored: with three screens where one copy never finishes, get
            // returns the other two after four seconds.
            remaining.await(4, TimeUnit.SECONDS)
            // Copies a snapshot of the synchronized list and sorts by label, so order does not
            // depend on which encode finished first.
            out.toList().sortedBy { it.first }
        }
    }

    /** Screenshots still being encoded; [get] waits for them. */
    private fun interface Pending {
        /**
         * An interrupt during the await propagates; in send it ends up as a Failed outcome through
         * getOrElse.
         */
        @Throws(InterruptedException::class)
        fun get(): List<Pair<String, ByteArray>>
    }

}
