/*
 * Packages diagnostics into a redacted zip report, uploads it, and keeps a local queue and a sent
 * history under the app's files dir. build puts the session logs, report content and meta into a
 * zip in the cache dir. send posts that zip, then either appends the result to the history file or
 * copies the zip into the queue. flushQueued later drains the queue on a background thread through
 * the same post. Every upload goes through post, which turns any exception into a Queued result,
 * so callers see offline and failing transports the same way.
 */
package com.garromex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.garromex.app.diag.BugKind
import com.garromex.app.diag.BugReportContent
import com.garromex.app.diag.BugReportHistory
import com.garromex.app.diag.BugReportLogs
import com.garromex.app.diag.BugReportMeta
import com.garromex.app.diag.BugReportPast
import com.garromex.app.diag.BugReportQueue
import com.garromex.app.diag.BugReportSendResult
import com.garromex.app.diag.BugReportUpload
import com.garromex.app.diag.BugReportZip
import okio.Path
import okio.Path.Companion.toOkioPath
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Diagnostics-backed bug-report packaging, upload, and local queue surface. */
internal object BugReports {
    /**
     * Each call creates the folder if it is missing; the queue folder and the history file both
     * sit under it, in files storage rather than the cache.
     */
    private fun dir(context: Context): File = File(context.filesDir, "bug-reports").apply { mkdirs() }

    private fun queueDir(context: Context): File = File(dir(context), "queue").apply { mkdirs() }

    /** Built-but-not-yet-sent zip, kept in the cache dir and shared from there. */
    private fun outDir(context: Context): File = File(context.cacheDir, "bug-reports").apply { mkdirs() }

    /**
     * Only the path; the file is written by BugReportHistory.remember.
     */
    private fun historyFile(context: Context): File = File(dir(context), "sent.tsv")

    /**
     * A getter, so every read formats the current time anew to the second, and two reads in one
     * second give the same text. A new SimpleDateFormat per read keeps that class from being
     * shared across threads.
     */
    private val stamp: String
        get() = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())

    private fun sessionPaths(context: Context): List<Path> =
        Diagnostics.sessions(context).map { it.toOkioPath() }

    /** The report content without building the zip ([logs] = the log names to include). */
    fun content(
        context: Context,
        kind: BugKind,
        note: String,
        logs: List<String> = logNames(context),
    ): BugReportContent {
        // The watchdog entry is added only when problems() returns a non-empty list, joined one
        // item per line; the last-exits entry is always added, after it.
        val extras = buildList {
            Diagnostics.problems()?.takeIf(List<String>::isNotEmpty)
                ?.let { add("Watchdog" to it.joinToString("\n")) }
            add("Last exits" to Diagnostics.exits(context))
        }
        return BugReportContent.redacted(
            redactor = Diagnostics.redactor(context),
            app = "1.7.1-beta.2",
            build = 33,
            platform = "android",
            createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()),
            kind = kind,
            note = note,
            device = Diagnostics.deviceRows(context),
            game = Diagnostics.game,
            settings = Diagnostics.settingsRows(context),
            logs = logs,
            extras = extras,
        )
    }

    /** The session log names that may be included in a report. */
    fun logNames(context: Context): List<String> = BugReportLogs.names(sessionPaths(context))

    /** Assemble the report zip into the cache dir. */
    fun build(
        context: Context,
        kind: BugKind,
        note: String,
        screenshots: List<Pair<String, ByteArray>> = emptyList(),
    ): Built {
        // BugReportZip.build calls makeContent with a list of log names, so the content's log list
        // comes from the zip builder rather than from the logNames default.
        val (file, content) = BugReportZip.build(
            outDir = outDir(context).toOkioPath(),
            stamp = stamp,
            sessions = sessionPaths(context),
            redactor = Diagnostics.redactor(context),
            screenshots = screenshots,
            makeContent = { logs -> content(context, kind, note, logs) },
        )
        // game and core become "" when Diagnostics.game has no matching row.
        val meta = BugReportMeta(
            app = "1.7.1-beta.2",
            build = 33,
            platform = "android",
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            os = "Android ${Build.VERSION.RELEASE}",
            game = Diagnostics.game.firstOrNull { it.first == "name" }?.second ?: "",
            kind = kind,
            core = Diagnostics.game.firstOrNull { it.first == "platform" }?.second ?: "",
        )
        return Built(file.toFile(), content, meta)
    }

    /** Uploads the report; a sent one is remembered, an offline or failed transport queues it. */
    @Throws(IOException::class)
    fun send(context: Context, built: Built): BugReportSendResult =
        post(built.file, built.meta.header()).also { result ->
            when (result) {
                is BugReportSendResult.Done -> BugReportHistory.remember(
                    historyFile(context).toOkioPath(),
                    BugReportPast(result.code, System.currentTimeMillis(), built.meta.kind, built.meta.game),
                )
                is BugReportSendResult.Queued -> BugReportQueue.enqueue(
                    queueDir(context).toOkioPath(),
                    built.file.toOkioPath(),
                    stamp,
                    built.meta,
                )
                is BugReportSendResult.Refused -> Unit
            }
        }

    /** Drain the local queue on a background daemon thread. */
    fun flushQueued(context: Context) {
        // The application context is held so the worker thread does not keep an activity alive.
        val app = context.applicationContext
        val queue = queueDir(app).toOkioPath()
        // An empty queue starts no thread; the count is read once here, before the wait.
        if (BugReportQueue.count(queue) == 0) return
        /* The network calls block, so they run off the calling thread,
         * after a 15 s wait. */
        Thread({
            Thread.sleep(15_000)
            // Flush gets the same post that send uses, so queued items have the same timeouts and
            // error mapping. Each stored meta goes straight into the header, and each sent code is
            // noted in diagnostics at info level.
            BugReportQueue.flush(
                queue,
                historyFile(app).toOkioPath(),
                { System.currentTimeMillis() },
                { file, meta -> post(file.toFile(), meta) },
                { code -> Diagnostics.note(Log.INFO, "garromex/diag", "queued bug report sent: $code") },
            )
        }, "garromex-bug-report-queue").apply {
            // As a daemon, a pending wait or upload does not keep the process from exiting.
            isDaemon = true
            start()
        }
    }

    fun queuedCount(context: Context): Int =
        BugReportQueue.count(queueDir(context).toOkioPath())

    /** The collector's address; a setting, so a build or test can point it elsewhere. */
    @Volatile var endpoint: String = "https://reports.example/api/bug-reports/v1/"

    /** Uploads the zip as one request body, with the meta in a header. */
    private fun post(file: File, meta: String): BugReportSendResult = try {
        // The endpoint is read once per request; the field is volatile, so a value set on another
        // thread is seen by the flush thread.
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.doOutput = true
        // Fixed-length streaming sends the zip without buffering it in memory. The declared length
        // is file.length(), so the file must not change while it is copied.
        conn.setFixedLengthStreamingMode(file.length())
        conn.setRequestProperty("Content-Type", "application/zip")
        conn.setRequestProperty("X-GarroMex-Meta", meta)
        conn.setRequestProperty("User-Agent", "GarroMex/1.7.1-beta.2 (Android ${Build.VERSION.RELEASE})")
        conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
        val status = conn.responseCode
        // For a status of 400 and up the error stream is read, which can be null; a null stream or
        // any read failure leaves the body as an empty string.
        val body = runCatching {
            (if (status < 400) conn.inputStream else conn.errorStream)
                ?.use { it.bufferedReader().readText() }
        }.getOrNull().orEmpty()
        // An exception thrown while parsing also falls into the catch below and becomes Queued.
        BugReportUpload.parseResponse(status, body)
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        /* Any transport failure counts as offline; the caller queues the report. */
        BugReportSendResult.Queued(e.message ?: "offline")
    }

    fun share(activity: Activity, built: Built) {
        // The authority is the package name plus a fixed suffix, and it must match a provider
        // whose paths cover the cache dir's bug-reports folder.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.updates",
            built.file,
        )
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "GarroMex bug report")
                    // Read permission is granted on both the inner intent and the chooser, so the
                    // app picked in the chooser can open the URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                null,
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** Reports sent so far, read from the local history file. */
    fun history(context: Context): List<BugReportPast> =
        BugReportHistory.read(historyFile(context).toOkioPath())

    /**
     * The file lives in the cache dir; meta supplies the upload header and the kind and game
     * stored in history.
     */
    class Built(val file: File, val content: BugReportContent, val meta: BugReportMeta)
}
