package com.garromex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.InputDevice
import com.garromex.app.diag.BugReportSettings
import com.garromex.app.diag.LogRedactor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostics: a PERSISTENT log that survives the process getting killed.
 *
 * At startup a separate "logcat -v threadtime --pid=us" process writes this
 * session's lines to app-private files in ROTATED form (app.log, 1 MiB per
 * file, 3 files). Because the capture runs in its own process, it does not
 * depend on the detail-logging toggle. Each session is its own folder; the
 * newest KEEP_SESSIONS are kept.
 *
 * The app's own notable lines are also written to "diag.log" by note(), but
 * only when the system would not keep them in the live log.
 */
object Diagnostics {

    const val TAG = "garromex/diag"

    /** Name of the per-session file that note() appends to. */
    const val DIAG_LOG = "diag.log"

    /** diag.log stops growing past this size (bytes). */
    private const val DIAG_LOG_MAX = 2L shl 20

    /** Sessions kept; the oldest is deleted at the next start. */
    const val KEEP_SESSIONS = 6

    /** Max size of a single log file (KB) and number of rotations. */
    private const val ROTATE_KB = 1024
    private const val ROTATE_FILES = 3

    @Volatile private var started = false
    @Volatile private var capture: Process? = null

    /**
     * Why the persistent capture is not running, if it isn't (null = it is
     * running, or not yet tried). A failure only turns the capture off, it
     * never crashes startup.
     */
    @Volatile var captureError: String? = null
        private set

    /** Folder of the current session (null until start()). */
    @Volatile var sessionDir: File? = null
        private set

    /**
     * The loaded game as rows (name, file, platform, code, size, CRC32, where
     * it was opened from), recorded when it opens, for the bug report.
     */
    @Volatile var game: List<Pair<String, String>> = emptyList()
        private set

    /** The last picture problems, one short line each, kept in memory. */
    private val problems = ArrayDeque<String>()

    private val diagLock = Any()
    private val gameLock = Any()
    private var gameBase: List<Pair<String, String>>? = null
    private val diagStamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    private var glLogged: String? = null
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /** Directory of all the sessions (one subfolder each). */
    fun logsDir(context: Context): File = File(context.filesDir, "logs")

    /** Redactor for THIS device's own app paths. */
    fun redactor(context: Context): LogRedactor = LogRedactor.android(
        context.filesDir.absolutePath,
        context.getExternalFilesDir(null)?.absolutePath,
    )

    /**
     * Starts the persistent capture (idempotent) and writes the session header.
     * To be called once, at the very top of onCreate: from there, even the
     * next crash is captured. The capture itself does NOT depend on the
     * logging toggle: it runs regardless.
     */
    fun start(context: Context) {
        // Set before the capture starts, so a capture that fails is not retried on a later call.
        if (started) return
        started = true
        val app = context.applicationContext
        // Must run before the first note(): it sets sessionDir, and until then note() writes only
        // to the live log.
        startCapture(app)
        note(Log.INFO, TAG, "session: GarroMex 1.7.1-beta.2 (33)")
        // Runs after startCapture, so the "log capture" row already reflects whether the capture
        // started.
        deviceRows(app).forEach { (k, v) -> note(Log.INFO, TAG, "device: $k = $v") }
        watchSettings(app)
    }

    /** True when the app's own INFO notes never reach the live log: note()
     *  then also writes diag.log. */
    val dropsInfo: Boolean
        get() = try { !Log.isLoggable(TAG, Log.INFO) } catch (_: Throwable) { false }

    /**
     * One of the app's OWN notable facts: written to the live log AND, only
     * when the system would not keep that line (and if the check itself
     * fails, not at all), appended to diag.log of the current session.
     * Best-effort: a logging failure never breaks the caller.
     */
    fun note(priority: Int, tag: String, line: String) {
        Log.println(priority, tag, line)
        // If the check throws, the line counts as kept, so nothing goes to diag.log.
        val loggable = try { Log.isLoggable(tag, priority) } catch (_: Throwable) { true }
        if (loggable) return
        val dir = sessionDir ?: return
        val letter = when (priority) {
            Log.VERBOSE -> 'V'
            Log.DEBUG -> 'D'
            Log.INFO -> 'I'
            Log.WARN -> 'W'
            Log.ERROR -> 'E'
            else -> 'F'
        }
        synchronized(diagLock) {
            runCatching {
                val f = File(dir, DIAG_LOG)
                // The size is checked before appending, so the file can pass DIAG_LOG_MAX (2L shl
                // 20 = 2,097,152 bytes) by one line. A missing file has length 0 and is created by
                // appendText.
                if (f.length() <= DIAG_LOG_MAX) {
                    // diagStamp is shared and SimpleDateFormat is not thread-safe, so it is used
                    // only inside diagLock.
                    val stamp = diagStamp.format(Date())
                    val out = String.format(Locale.US, "%s %5d %5d %c %s: %s\n",
                        stamp, android.os.Process.myPid(), android.os.Process.myTid(), letter, tag, line)
                    f.appendText(out)
                }
            }
        }
    }

    /** Session folders, newest first. */
    fun sessions(context: Context): List<File> =
        logsDir(context).listFiles { f -> f.isDirectory }
            ?.sortedByDescending { it.name }
            ?: emptyList()

    private fun startCapture(context: Context) {
        runCatching {
            val root = logsDir(context).apply { mkdirs() }
            // The folder name sorts as text in time order, and sessions() and the pruning below
            // rely on that. Two starts in the same second share one folder.
            val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
            val dir = File(root, stamp).apply { mkdirs() }
            sessionDir = dir
            // Keeps the last N sessions: the oldest folders are deleted now.
            root.listFiles { f -> f.isDirectory }
                ?.sortedByDescending { it.name }
                ?.drop(KEEP_SESSIONS)
                ?.forEach { it.deleteRecursively() }
            // Logcat takes -r in kilobytes: 1024 gives 1 MiB per file, with ROTATE_FILES
            // rotations. "--pid" limits the capture to this process.
            capture = ProcessBuilder(
                "logcat", "-v", "threadtime",
                "--pid=${android.os.Process.myPid()}",
                "-f", File(dir, "app.log").absolutePath,
                "-r", ROTATE_KB.toString(), "-n", ROTATE_FILES.toString(),
            ).redirectErrorStream(true).start()
        }.onFailure {
            // Some exceptions have no message, so the class name is used instead.
            captureError = it.message ?: it.javaClass.simpleName
            Log.w(TAG, "log capture off: $captureError")
        }
    }

    /** GL driver strings, logged once per distinct value. */
    fun glContext(renderer: String?, version: String?, glsl: String?) {
        val line = "gl: $renderer | $version | GLSL $glsl"
        // Only a repeat of the last line is skipped. Renderers A, B, A produce three notes.
        if (line == glLogged) return
        glLogged = line
        note(Log.INFO, TAG, line)
    }

    /**
     * Loaded game (title/file/platform/code/size/CRC32), for the bundle and
     * the report. The platform is recognized by the ROM's content.
     */
    fun gameStarted(context: Context, rom: File, romData: File, crc: String, launchedFrom: String) {
        // NDS is checked first, then Game Boy. Anything not recognized, including unreadable
        // content, is reported as GBA.
        val platform = when {
            RomIdentity.isNds(romData) -> "NDS"
            RomIdentity.isGameBoy(romData) ->
                if (RomIdentity.isGameBoyColor(romData)) "GBC" else "GB"
            else -> "GBA"
        }
        val id = when (platform) { // target-specific header, only where it applies
            "NDS" -> RomIdentity.ndsGameCode(romData)
            "GBA" -> RomIdentity.gameCode(romData)
            else -> null
        }
        val rows = listOf(
            "name" to GameTitles.defaultLabel(context, rom),
            "file" to rom.name,
            "platform" to platform,
            "code" to (id ?: ""),
            "size" to romData.length().toString(),
            "crc32" to crc,
            // Where the game was opened from.
            "opened from" to launchedFrom,
        )
        // Assigned before the thread starts, because the thread compares against this exact list
        // instance.
        synchronized(gameLock) { game = rows; gameBase = rows }
        // The settings at start and the ROM's SHA-1 are logged on a
        // background thread, so hashing the ROM doesn't hold up the caller.
        val threadContext = context.applicationContext
        // A daemon thread, so it never keeps the process alive.
        Thread({
            for ((k, v) in settingsRows(threadContext)) note(Log.INFO, TAG, "setting at start: $k = $v")
            // If hashing fails, the settings are still logged, but no sha1 row is added.
            val sha1 = RomIdentity.sha1(romData) ?: return@Thread
            val known = GameTitles.BY_SHA1[sha1]
            note(Log.INFO, TAG, "game sha1: $sha1${if (known == null) "" else " ($known)"}")
            // Added to the rows only if no other game has been recorded meanwhile.
            synchronized(gameLock) {
                if (gameBase === rows) game = game + listOfNotNull("sha1" to sha1, known?.let { "known as" to it })
            }
        }, "garromex-diag-game").apply { isDaemon = true }.start()
    }

    /**
     * Records how the game's platform was identified from its content,
     * replacing any earlier "read as" row.
     */
    fun gameIdentified(kind: String, how: String?) {
        // An empty "how" is treated as absent, so the line never ends in "()".
        val how = if (how.isNullOrEmpty()) null else how
        note(Log.INFO, TAG, "game identified: $kind${how?.let { " ($it)" } ?: ""}")
        synchronized(gameLock) {
            game = game.filterNot { it.first == "read as" } +
                ("read as" to if (how == null) kind else "$kind ($how)")
        }
    }

    /** Registers a picture problem (timestamp included), keeping the last 5. */
    fun pictureProblem(dump: String) {
        synchronized(problems) {
            // A new formatter on each call, because this one is used only under the problems lock.
            problems.addLast("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $dump")
            // Trims the oldest entries so at most 5 remain.
            while (problems.size > 5) problems.removeFirst()
        }
    }

    /** The recorded picture problems, oldest to newest. */
    fun problems(): List<String> = synchronized(problems) { problems.toList() }

    /**
     * Device details ("it breaks only here, on this phone"). The same rows
     * also serve the capture's header.
     */
    fun deviceRows(context: Context): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()
        rows += "model" to "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})"
        rows += "android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.DISPLAY}"
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            rows += "soc" to "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        }
        rows += "hardware" to Build.HARDWARE
        rows += "abis" to Build.SUPPORTED_ABIS.joinToString(", ")
        runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Decimal gigabytes, not GiB. For example, totalMem 7,800,000,000 prints "7.8 GB".
            rows += "memory" to String.format(
                "%.1f GB, %.1f GB free%s",
                mi.totalMem / 1e9, mi.availMem / 1e9,
                if (am.isLowRamDevice) ", low-RAM device" else "",
            )
            // reqGlEsVersion holds the major version in its upper 16 bits and the minor in the
            // lower. For example, 0x30002 means ES 3.2.
            rows += "gles" to "${String.format("0x%X", am.deviceConfigurationInfo.reqGlEsVersion)} " +
                "(es3 ${GlCaps.gles3(context)}, es3.2 ${GlCaps.gles32(context)})"
        }
        // GL driver strings as logged by glContext (if rendering has started).
        glLogged?.let { rows += "gpu" to it.removePrefix("gl: ") }
        runCatching {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            for (d in dm.displays) {
                // Supported modes (physical size and rate), current rate and flags.
                val modes = d.supportedModes.map {
                    // Modes with the same size and rounded rate print identically, and distinct()
                    // folds them into one.
                    String.format("%dx%d@%.0f", it.physicalWidth, it.physicalHeight, it.refreshRate)
                }.distinct().joinToString(" ")
                rows += "display ${d.displayId}" to String.format(
                    "${d.name}: now %.2f Hz, modes %s, flags 0x%X",
                    d.refreshRate, modes, d.flags,
                )
            }
        }
        // External controllers connected now.
        runCatching {
            val pads = InputDevice.getDeviceIds().asList()
                .mapNotNull { InputDevice.getDevice(it) }
                .filter {
                    // Only physical devices with a gamepad or joystick source count. On-screen and
                    // virtual inputs are excluded.
                    !it.isVirtual &&
                        (it.sources and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)) != 0
                }
                .joinToString(", ") { "${it.name} (${it.vendorId}:${it.productId})" }
            rows += "controllers" to pads.ifEmpty { "none" }
        }
        // Which package installed the app (none = installed from a file).
        runCatching {
            val installer = context.packageManager.getInstallerPackageName(context.packageName)
            // A null installer is shown as "file".
            rows += "installed by" to (installer ?: "file")
        }
        // "on" also covers the case where no start was tried, since captureError stays null then.
        rows += "log capture" to ("${if (captureError == null) "on" else "off ($captureError)"}" +
            if (dropsInfo) " (the system keeps only errors: the app's own lines in diag.log)" else "")
        return rows
    }

    /**
     * The settings that shape this module. Which preferences are shown and
     * how they are clipped is decided by BugReportSettings; only exportable
     * preferences are passed on.
     */
    fun settingsRows(context: Context): List<Pair<String, String>> =
        BugReportSettings.rows(prefs(context).all, SettingsBackup::exportable)

    /**
     * Recent process exits (API 30+): low memory, excessive resources, ANR,
     * crash. A kill by the system has NO trace in the log: this is the tell.
     */
    fun exits(context: Context, max: Int = 5): String {
        // R is API 30, where getHistoricalProcessExitReasons first exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "(Android 11 and newer)"
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // A pid of 0 matches every process of this package, and max caps how many entries are
            // returned.
            am.getHistoricalProcessExitReasons(context.packageName, 0, max).joinToString("\n") { e ->
                val line = "${fmt.format(Date(e.timestamp))} ${reason(e.reason)} " +
                    "(status ${e.status}, importance ${e.importance}) ${e.description ?: ""}"
                // ANR and crash entries may carry a trace: its first 80 lines
                // follow the entry.
                if (e.reason == ApplicationExitInfo.REASON_ANR ||
                    e.reason == ApplicationExitInfo.REASON_CRASH
                ) {
                    // The trace stream can be absent or fail to read. Either way the entry is
                    // shown without a trace.
                    val trace = runCatching {
                        e.traceInputStream?.bufferedReader()?.use { r ->
                            r.lineSequence().take(80).joinToString("\n")
                        }
                    }.getOrNull()
                    // A blank trace adds nothing, so only the entry line is kept.
                    if (!trace.isNullOrBlank()) "$line\n$trace" else line
                } else {
                    line
                }
            }.ifEmpty { "(none recorded)" }
        }.getOrElse { "(can't read: ${it.message})" }
    }

    private fun reason(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE CRASH"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INIT FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE RESOURCES"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER CLOSED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "FORCE STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "reason $r"
    }

    /**
     * Logs every change of an exported, non-noisy preference, at most once
     * per key every 3 seconds.
     */
    private fun watchSettings(context: Context) {
        val lastLogged = HashMap<String, Long>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == null || !SettingsBackup.exportable(key) ||
                key in BugReportSettings.NOISY_PREFS
            ) return@OnSharedPreferenceChangeListener
            val now = System.currentTimeMillis()
            // A key never logged counts as last logged at 0, so its first change always passes.
            // Changes within 3 s of the last logged one are dropped for good. For example, changes
            // at 0 s, 1 s and 2 s log only the first, so the final value may never appear.
            if (now - (lastLogged[key] ?: 0L) < 3000) return@OnSharedPreferenceChangeListener
            lastLogged[key] = now
            note(Log.INFO, TAG, "setting: $key = ${BugReportSettings.clip(p.all[key])}")
        }
        prefsListener = listener // strong reference: the OS keeps it weakly
        prefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("garromex", Context.MODE_PRIVATE)
}
