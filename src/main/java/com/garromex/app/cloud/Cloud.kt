/*
 * Routes the app's cloud save work through one singleton. It holds the sign-in (a CloudAuth, or a
 * FakeCloud device in preview mode), lazily builds one CloudSync engine per signed-in user, and
 * publishes Compose state (status, tags, generation, secondFactor) for screens to observe. Most
 * calls queue their work on the single-thread worker and post results and state changes back to
 * the main Handler, so queued calls run one at a time in submission order. init or a preview
 * setter must run first, since app is lateinit. Around play, beforeLaunch syncs under a
 * four-second deadline, gameStarted holds a lease renewed every two minutes, and afterPlay uploads
 * the save and drops the lease once the game closes.
 */
package com.garromex.app.cloud

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.BuildConfig
import com.garromex.app.FeatureFlags
import com.garromex.app.GameTitles
import com.garromex.app.Prefs
import com.garromex.app.RomArchive
import com.garromex.app.RomIdentity
import com.garromex.app.RomPatcher
import com.garromex.app.SaveBackups
import com.garromex.app.SaveStates
import com.garromex.app.SavesLocation
import com.garromex.app.saveFor
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.data.StateResume
import com.garromex.app.companion.data.save.TradeRefused
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.BackgroundTasks
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The app's single entry point to cloud save sync. */
object Cloud {

    private const val TAG = "garromex/cloud"

    /**
     * Sent with DeviceInfo from deviceInfo and again through renameDevice after each sign-in.
     */
    private const val APP_VERSION = "1.7.1-beta.2"

    /**
     * Set by init, usePreview or usePreviewSignedOut; engine(), transport() and the hooks read it,
     * so calling them before any of those throws.
     */
    private lateinit var app: Context

    /** One base URL that serves every Firebase REST path (identitytoolkit/v1, identitytoolkit/v2,
     *  securetoken/v1, firestore/v1, storage/v0, functions); empty uses the public services. */
    @Volatile var site: String = ""

    /**
     * Trailing slashes are trimmed before the paths are appended, so a site of "base/" yields
     * "base/firestore/v1" and not "base//firestore/v1". An empty site passes only the four
     * BuildConfig values and leaves the URLs to CloudEndpoints.
     */
    fun endpoints(): CloudEndpoints = site.trimEnd('/').let { s ->
        if (s.isEmpty()) CloudEndpoints(BuildConfig.FIREBASE_API_KEY, BuildConfig.FIREBASE_PROJECT,
            BuildConfig.FIREBASE_BUCKET, BuildConfig.GOOGLE_WEB_CLIENT_ID)
        else CloudEndpoints(BuildConfig.FIREBASE_API_KEY, BuildConfig.FIREBASE_PROJECT,
            BuildConfig.FIREBASE_BUCKET, BuildConfig.GOOGLE_WEB_CLIENT_ID, "$s/identitytoolkit/v1",
            "$s/identitytoolkit/v2", "$s/securetoken/v1", "$s/firestore/v1", "$s/storage/v0", "$s/functions")
    }

    /** True when this build talks to a cloud at all. */
    fun available(context: Context): Boolean {
        // Both preview modes count as available, skipping the feature flag, the endpoint check and
        // the signer check below.
        if (preview != null || previewSignedOut) return true
        if (!FeatureFlags.cloudSync(context) || !endpoints().configured) return false
        // The last gate is CloudOrigin accepting the signer of the installed app.
        return CloudOrigin.allowed(CloudSigner.of(context))
    }

    /**
     * Created once by init and never replaced afterwards. It stays null in preview mode or when
     * the cloud is unavailable, and auth() turns that null into a SIGNED_OUT failure.
     */
    private var auth: CloudAuth? = null

    /** Preview mode only. A fake server instead of a real one. */
    private var preview: FakeCloud.Device? = null

    /**
     * Set only by usePreviewSignedOut and cleared by usePreview; while true, available reports
     * true and init skips creating auth.
     */
    private var previewSignedOut: Boolean = false

    /**
     * An immutable snapshot; each change replaces it through copy(), so Compose sees one new value
     * per change.
     */
    data class Status(
        val signedIn: Boolean = false,
        val email: String? = null,
        val deviceName: String = "",
        val busy: Boolean = false,
        val lastSyncAt: Long = 0L,
        /** Why the last sync failed. Null on success. */
        val problem: CloudException.Reason? = null,
        /** Saves here that have not been uploaded yet. */
        val waitingUploads: Int = 0,
    )

    /**
     * Mostly written from posts on main; signOut and the preview setters write it on whatever
     * thread calls them.
     */
    var status by mutableStateOf(Status())
        private set

    /** How each ROM stands with the cloud. */
    enum class Tag { SYNCED, WAITING, CONFLICT, OFF, OTHER_COPY }

    /** Tags keyed by the ROM's absolute path. */
    var tags by mutableStateOf(mapOf<String, Tag>())
        /**
         * Only this object replaces the map, always with a new map built by +, so Compose notices
         * the change; merged entries overwrite older tags for the same path.
         */
        private set

    /** Goes up whenever the cloud data may have changed, so screens ask again. */
    var generation by mutableStateOf(0)
        /**
         * Bumped after run() calls finish whether they succeed or fail, after successful ask,
         * trade and query calls, and after each library sync, copyInto and resolve.
         */
        private set

    /** An open sign-in asking for its second factor. Null when none is waiting. */
    var secondFactor by mutableStateOf<CloudAuth.SecondFactorNeeded?>(null)
        /**
         * Set by signInWithGoogle through a post on main, and cleared by finishSecondFactor on
         * success, by cancelSecondFactor and by signOut.
         */
        private set

    /** All network work runs here, never on the main thread. */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "garromex-cloud").apply { isDaemon = true }
    }

    /**
     * Callbacks and Compose state writes are posted here so they run on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())

    /** Set by [beforeLaunch]; answers whether the launch may go ahead without
     *  waiting for the pre-launch sync any longer. */
    @Volatile
    var skipLaunch: () -> Boolean = { true }
        /**
         * Defaults to true so a launch with no pre-launch sync pending never waits. beforeLaunch
         * replaces it with a closure bound to its own phase.
         */
        private set

    /**
     * Both are cached together with engineUid and reset together by signOut, deleteAccount and
     * handleProblem.
     */
    private var api: CloudApi? = null
    private var engine: CloudSync? = null

    /**
     * The session uid the cached engine was built for; engine() compares it to the current session
     * to spot a change of account.
     */
    private var engineUid: String? = null

    @Volatile
    private var launchPhase: AtomicInteger? = null

    // Phases of the sync that runs before a launch.
    private const val WAITING = 0
    /**
     * The worker moves WAITING to STARTED only if neither the timeout nor skipLaunch got there
     * first. Only a worker that claims STARTED delivers the answer.
     */
    private const val STARTED = 1
    /**
     * Reached from WAITING by the four-second timeout or by skipLaunch; the launch then goes ahead
     * with null outcome and lease.
     */
    private const val GAVE_UP = 2
    /**
     * Set by the worker just before it answers, so a later skipLaunch returns false.
     */
    private const val DONE = 3

    /**
     * The renewal Runnable currently scheduled on main, kept so gameStarted and afterPlay can
     * cancel it and only one renewal chain runs.
     */
    private var leaseBeat: Runnable? = null

    @Volatile
    private var openRom: String? = null

    @Volatile
    var openGame: String? = null
        /**
         * The game key of the running game, set on the worker after gameStarted looks the ROM up;
         * trades and copyInto refuse to touch it while set.
         */
        private set

    /** Fingerprint of the achievements last sent, per game key. */
    private val sentAchievements = ConcurrentHashMap<String, String>()

    /**
     * Passed to every CloudSync this object builds, in both real and preview mode.
     */
    private val hooks: SaveHooks = object : SaveHooks {
        // Returns true when a fresh forced snapshot was taken. Otherwise it returns true only if
        // the newest existing backup holds the same save according to SaveBackups.sameSave, and
        // false when there are no backups at all.
        override fun backup(save: File): Boolean {
            if (SaveBackups.snapshot(save, force = true) != null) return true
            // No new snapshot: fine as long as the newest backup already holds this save.
            val latest = SaveBackups.list(save).firstOrNull() ?: return false
            return SaveBackups.sameSave(latest.readBytes(), save.readBytes())
        }

        override fun replaced(game: LocalGame) {
            // romFor only knows ROMs previously passed to localGame or know, so a game never
            // looked up here is left alone.
            val rom = romFor(game) ?: return
            // Any failure while locating or resetting the state files is swallowed, so it never
            // fails the sync that replaced the save.
            runCatching {
                val crc = SaveStates.crc32(rom)
                // The states folder falls back to internal storage when external files are
                // unavailable; the folder is keyed by the ROM's CRC-32.
                val dir = app.getExternalFilesDir(null) ?: app.filesDir
                StateResume.startFresh(SaveStates(File(dir, "states"), crc).files)
            }
        }
    }

    /**
     * Synchronized and idempotent: after the first successful call, auth exists and later calls
     * only refresh app.
     */
    @Synchronized
    fun init(context: Context) {
        app = context.applicationContext
        // app is assigned before this early return, so preview and unavailable builds still have a
        // context for deviceName and engine().
        if (auth != null || preview != null || previewSignedOut || !available(context)) return
        // refreshStatus then reports signedIn from whatever session this new CloudAuth holds.
        auth = CloudAuth(endpoints(), transport(), CloudTokenStore(app))
        refreshStatus()
    }

    fun deviceInfo(context: Context): DeviceInfo {
        val model = Build.MODEL ?: ""
        val maker = Build.MANUFACTURER ?: ""
        // The manufacturer is prefixed unless the model already starts with it, ignoring case.
        // With maker "Acme", model "X1" gives "Acme X1", while model "acme X1" stays "acme X1".
        val label = (if (maker.isNotEmpty() && !model.startsWith(maker, ignoreCase = true)) "$maker $model" else model).trim()
        return DeviceInfo(deviceName(context), label, "android", APP_VERSION)
    }

    /** The name this device gives itself, unless the player chose one. */
    fun deviceName(context: Context): String {
        val chosen = Prefs(context).cloudDeviceName
        if (chosen.isNotEmpty()) return chosen
        val model = Build.MODEL.orEmpty()
        return model.ifEmpty { "Android" }
    }

    /**
     * Runs on the worker through run(). When a second factor is asked for, done still receives
     * null, because that path returns normally; the pending challenge is in secondFactor.
     */
    fun signInWithGoogle(context: Context, googleIdToken: String, done: (CloudException.Reason?) -> Unit) =
        run(done) {
            try {
                auth().signInWithGoogle(googleIdToken, deviceInfo(context))
            } catch (e: CloudAuth.SecondFactorNeeded) {
                // A normal question, not a failure, so the window opens a sheet
                // instead of reporting a problem.
                main.post { secondFactor = e }
                // Skips afterSignIn: the engine is not rebuilt until finishSecondFactor succeeds.
                return@run
            }
            // Rebuilds the engine for the new session, renames the device and refreshes status,
            // all before done is posted.
            afterSignIn()
        }

    /** Answer the second factor and finish the sign-in that asked for it. */
    fun finishSecondFactor(code: String, done: (CloudException.Reason?) -> Unit) = run(done) {
        // Read on the worker, so a cancel that landed before this ran turns into a SIGNED_OUT
        // failure.
        val challenge = secondFactor
            ?: throw CloudException(CloudException.Reason.SIGNED_OUT, "no sign-in waiting")
        auth().finishSecondFactor(challenge, code)
        // Cleared only after the answer is accepted; a wrong code throws first and leaves the
        // challenge for another try.
        main.post { secondFactor = null }
        afterSignIn()
    }

    /** Give up instead of answering. */
    fun cancelSecondFactor() {
        // Written directly, so this is meant to be called on the main thread.
        secondFactor = null
    }

    fun startLink(context: Context, done: (LinkTicket?, CloudException.Reason?) -> Unit) =
        worker.execute {
            val r = runCatching { auth().startLink(deviceInfo(context)) }
            val e = r.exceptionOrNull()
            // Failures map differently here than in reasonOf: a CloudException keeps its reason,
            // and any other throwable becomes OFFLINE, not REFUSED.
            val reason = (e as? CloudException)?.reason
                ?: if (e != null) CloudException.Reason.OFFLINE else null
            main.post { done(r.getOrNull(), reason) }
        }

    fun pollLink(ticket: LinkTicket, done: (CloudAuth.LinkState?) -> Unit) = worker.execute {
        val r = runCatching { auth().pollLink(ticket) }

        // afterSignIn runs on the worker before done is posted, so status already shows the new
        // session when done sees DONE. Failures reach done only as a null state, with no reason.
        if (r.isSuccess && r.getOrNull() == CloudAuth.LinkState.DONE) afterSignIn()

        main.post { done(r.getOrNull()) }
    }

    fun lookUpLink(code: String, done: (DeviceInfo?, CloudException.Reason?) -> Unit) =
        worker.execute {
            val r = runCatching { auth().lookUpLink(code) }
            // A failed lookup gives a null DeviceInfo plus the mapped reason.
            main.post { done(r.getOrNull(), reasonOf(r.exceptionOrNull())) }
        }

    /** Approve or refuse a sign-in from another device. */
    fun answerLink(code: String, approve: Boolean, done: (CloudException.Reason?) -> Unit) = run(done) {
        auth().answerLink(code, approve)
    }

    fun signOut() {
        // Runs on the calling thread; a failure is logged by exception class only, and the local
        // reset below happens regardless.
        runCatching { auth?.signOut() }.onFailure { Log.e(TAG, "sign out: ${it.javaClass.simpleName}") }
        status = Status()
        tags = emptyMap()
        secondFactor = null
        // Screens observing generation reload and find nothing signed in.
        generation++
        worker.execute {
            // Cleared on the worker so tasks already queued finish first. syncLibrary's finally
            // then sees no session and keeps none of the tags it found.
            api = null
            engine = null
            engineUid = null
        }
    }

    fun deleteAccount(done: (CloudException.Reason?) -> Unit) = run(done) {
        // If the account deletion throws, nothing below runs: the engine and UI state are kept and
        // done gets the mapped reason.
        auth().deleteAccount()
        api = null
        engine = null
        engineUid = null
        // Status and tags are reset on main; run() then posts done and bumps generation after
        // this.
        main.post {
            status = Status()
            tags = emptyMap()
        }
    }

    /**
     * Synchronized, because the worker and main-thread callers such as allowedNow both build
     * through here, and two engines must not be created. Returns null when signed out.
     */
    internal fun engine(): CloudSync? = synchronized(this) {
        // In preview mode one engine is built lazily against the fake device, with its state in a
        // shared preview file.
        preview?.let { fake ->
            return@synchronized engine ?: CloudSync(
                fake, SyncState(File(app.filesDir, "cloud/preview/state.json")), hooks
            ).also { engine = it }
        }
        val a = auth ?: return@synchronized null
        val s = a.session ?: return@synchronized null
        // Rebuilt only on a change of uid. Signing in as B after A builds a new FirebaseCloudApi
        // and reads cloud/B/state.json, so each account keeps its own sync state.
        if (engine == null || engineUid != s.uid) {
            val cloudApi = FirebaseCloudApi(a, transport(), deviceName(app))
            api = cloudApi
            engine = CloudSync(cloudApi, SyncState(File(app.filesDir, "cloud/${s.uid}/state.json")), hooks)
            engineUid = s.uid
        }
        return@synchronized engine
    }

    /**
     * Needs a usable cloud, a signed-in status and the player's save-sync setting; it does not
     * check first-sync confirmation or the network.
     */
    fun active(context: Context): Boolean =
        available(context) && status.signedIn && Prefs(context).cloudSyncSaves

    /** Whether a sync may run right now. */
    fun allowedNow(context: Context): Boolean {
        if (!active(context)) return false
        val state = engine()?.state ?: return false
        // Until the first sync is confirmed, no automatic sync runs.
        if (!state.confirmed) return false
        // Mobile-data setting 2 keeps syncing off metered networks.
        return Prefs(context).cloudMobileData != 2 || CloudNet.kind(context) != CloudNet.Kind.METERED
    }

    /** Whether the very first sync still has to be confirmed. */
    fun firstSyncPending(): Boolean {
        // Signed out, or no engine built yet, counts as nothing pending.
        if (!status.signedIn) return false
        val state = engine()?.state ?: return false
        return !state.confirmed
    }

    fun confirmFirstSync(context: Context, roms: List<File>, done: () -> Unit = {}) {
        worker.execute {
            // Marks the state confirmed on the worker first, so the syncLibrary posted next passes
            // allowedNow's confirmation check. With no engine, nothing is set and syncLibrary just
            // calls done.
            engine()?.state?.confirmed = true
            main.post { syncLibrary(context, roms, done) }
        }
    }

    /** Counts what the first sync would do, without doing it. */
    fun previewFirstSync(
        context: Context, roms: List<File>,
        done: (FirstSync?, CloudException.Reason?) -> Unit
    ) {
        worker.execute {
            val r = runCatching {
                val sync = engine() ?: throw CloudException(CloudException.Reason.SIGNED_OUT)
                // One heads request per preview; if two heads share a game key, associateBy keeps
                // the last one.
                val heads = sync.api.heads().associateBy { it.gameKey }
                var up = 0
                var down = 0
                var same = 0
                var differ = 0
                // Several ROM files can share a game key, so each game is counted at most once.
                val seen = HashSet<String>()
                val prefs = Prefs(context)
                roms.forEach { rom ->
                    // Large files with no cached key and no save are skipped
                    // rather than read just to key them.
                    if (CloudKeys.cached(context, rom) == null &&
                        rom.length() > 67_108_864L &&
                        !SavesLocation.saveFor(context, prefs, rom).isFile
                    ) return@forEach
                    // Files localGame rejects, such as 3DS games, AppleDouble files or ROMs with
                    // no key, are not counted.
                    val g = localGame(context, rom) ?: return@forEach
                    // Counted once per game.
                    if (!seen.add(g.gameKey)) return@forEach
                    // WAIT counts as a download and ADOPT as unchanged; any action not listed is
                    // left out of all four counts.
                    when (sync.preview(g, heads[g.gameKey])) {
                        SyncPlanner.Action.UPLOAD -> up++
                        SyncPlanner.Action.DOWNLOAD, SyncPlanner.Action.WAIT -> down++
                        SyncPlanner.Action.ADOPT, SyncPlanner.Action.NOTHING -> same++
                        SyncPlanner.Action.CONFLICT,
                        SyncPlanner.Action.FIRST_CONFLICT,
                        SyncPlanner.Action.ASK_ROLLBACK -> differ++
                        else -> {}
                    }
                }
                // Any failure, including the heads request, discards the counts and reaches done
                // as a reason instead.
                FirstSync(up, down, same, differ)
            }
            main.post { done(r.getOrNull(), reasonOf(r.exceptionOrNull())) }
        }
    }

    /** What the first sync will do, counted per game. */
    data class FirstSync(val up: Int, val down: Int, val same: Int, val differ: Int)

    /** Whether [rom] is the copy that syncs for its game. A game with no
     *  recorded copy, or whose recorded file is gone, adopts this one. */
    private fun isSyncedCopy(e: CloudSync, g: LocalGame, rom: File): Boolean {
        /**
         * Has a side effect: when the recorded copy is missing or its file is gone, this ROM
         * becomes the recorded copy in the sync state.
         */
        val path = e.state.get(g.gameKey).path
        if (path == rom.absolutePath) return true
        /**
         * A recorded copy that still exists elsewhere makes this ROM a second copy, which is
         * tagged OTHER_COPY and skipped.
         */
        if (path != null && File(path).isFile) return false
        /**
         * Adopting persists the path, so the next check on the same ROM returns true at the first
         * test.
         */
        e.state.update(g.gameKey) { it.copy(path = rom.absolutePath) }
        return true
    }

    fun useThisCopy(context: Context, rom: File, done: () -> Unit = {}) {
        worker.execute {
            val sync = engine()
            val game = localGame(context, rom)
            if (sync != null && game != null) {
                // Clears the conflict flag and makes this file the synced copy, so the previously
                // recorded copy is reported as OTHER_COPY from the next library sync on.
                sync.state.update(game.gameKey) { it.copy(conflict = false, path = rom.absolutePath) }
            }
            main.post {
                // Shown as waiting until a later sync settles its real tag.
                tags = tags + (rom.absolutePath to Tag.WAITING)
                generation++
                done()
            }
        }
    }

    fun setGameOff(context: Context, rom: File, off: Boolean, done: () -> Unit = {}) {
        worker.execute {
            val sync = engine()
            val game = localGame(context, rom)
            if (sync != null && game != null) {
                // Switched-off games are tagged OFF and skipped by syncLibrary, beforeLaunch and
                // afterPlay.
                sync.state.update(game.gameKey) { it.copy(off = off) }
            }
            main.post {
                tags = tags + (rom.absolutePath to if (off) Tag.OFF else Tag.WAITING)
                generation++
                done()
            }
        }
    }

    fun syncLibrary(context: Context, roms: List<File>, done: () -> Unit = {}) {
        // Not allowed means inactive, no engine, an unconfirmed first sync, or a metered network
        // under setting 2; done is then called at once on the caller's thread.
        if (!allowedNow(context)) {
            done()
            return
        }
        // Assigned on main by the post below. Progress posts from the worker queue behind it on
        // the same looper, so they see the task.
        var task: BackgroundTasks.Task? = null
        main.post {
            status = status.copy(busy = true)
            task = BackgroundTasks.start("cloud", tr("CLOUD SYNC"))
        }
        worker.execute {
            // Tags are collected here and merged into tags only once the run ends, in one
            // main-thread update.
            val found = HashMap<String, Tag>()
            var problem: CloudException.Reason? = null
            try {
                // Returning here still runs finally, so busy is cleared and done is called.
                val sync = engine() ?: return@execute
                val heads = sync.api.heads().associateBy { it.gameKey }
                val prefs = Prefs(context)
                for ((i, rom) in roms.withIndex()) {
                    // Large files with no cached key and no save are skipped
                    // rather than read just to key them.
                    if (CloudKeys.cached(context, rom) == null && rom.length() > 67_108_864L &&
                        !SavesLocation.saveFor(context, prefs, rom).isFile
                    ) continue
                    val game = localGame(context, rom) ?: continue
                    // Counts by list position, skipped ROMs included: the 4th of 10 files shows 4
                    // of 10.
                    main.post { task?.progress(i + 1, roms.size, game.title) }
                    val path = rom.absolutePath
                    if (sync.state.get(game.gameKey).off) {
                        found[path] = Tag.OFF
                        continue
                    }
                    if (!isSyncedCopy(sync, game, rom)) {
                        found[path] = Tag.OTHER_COPY
                        continue
                    }
                    // The game counts as open when its ROM path is being launched or played, or
                    // when any copy of its game is running.
                    val open = openRom == path || openGame == game.gameKey
                    val out = sync.sync(game, heads[game.gameKey], true, open)
                    if (out is CloudSync.Outcome.Failed) {
                        Log.w(TAG, "sync ${game.title}: ${out.error.reason} ${out.error.message}")
                        // A hit limit only skips this game; anything else stops the run.
                        if (out.error.reason != CloudException.Reason.LIMIT) {
                            problem = out.error.reason
                            // Breaks without tagging this ROM; tags already found are still merged
                            // in finally.
                            break
                        }
                    }
                    // After a LIMIT failure the run gets here too, and tagFor marks the ROM
                    // WAITING.
                    found[path] = tagFor(sync, game, out)
                    // Art, rules and covers go out only after a sync that did not fail. Each send
                    // is wrapped separately, so one failing send neither stops the others nor the
                    // run.
                    if (out !is CloudSync.Outcome.Failed) {
                        runCatching { CloudArt.send(sync.api, sync.state, game, rom) }.onFailure {
                            Log.w(TAG, "sprites ${game.title}: ${it.javaClass.simpleName} ${it.message}")
                        }
                        runCatching { CloudRules.send(sync.api, sync.state, game, rom) }.onFailure {
                            Log.w(TAG, "rules ${game.title}: ${it.javaClass.simpleName} ${it.message}")
                        }
                        if (prefs.cloudCovers) {
                            runCatching { CloudCovers.send(context, sync.api, sync.state, game, rom) }.onFailure {
                                Log.w(TAG, "cover ${game.title}: ${it.javaClass.simpleName} ${it.message}")
                            }
                        }
                    }
                }
            } catch (e: CloudException) {
                problem = e.reason
            } catch (e: Exception) {
                Log.w(TAG, "library sync: ${e.javaClass.simpleName}")
                // Any non-cloud exception is reported as REFUSED and logged only by class name.
                problem = CloudException.Reason.REFUSED
            } finally {
                // Signed out meanwhile: none of the tags found are kept.
                if (auth?.session == null && preview == null) found.clear()
                // Copied to a val because problem is a var; the posted lambda needs a fixed value.
                val reason = problem
                main.post {
                    // A merge: ROMs this run did not reach keep their earlier tags.
                    tags = tags + found
                    // waitingUploads counts WAITING tags over the merged map, and lastSyncAt moves
                    // only when the run had no problem.
                    status = status.copy(
                        busy = false,
                        lastSyncAt = if (reason == null) System.currentTimeMillis() else status.lastSyncAt,
                        problem = reason,
                        waitingUploads = tags.values.count { it == Tag.WAITING },
                    )
                    generation++
                    task?.let {
                        BackgroundTasks.finish(
                            it,
                            if (reason == null) tr("Up to date") else reasonText(reason),
                            reason != null,
                        )
                    }
                    // A REVOKED or SIGNED_OUT reason signs the player out on the worker.
                    handleProblem(reason)
                    // done runs last, after status, tags and the background task are updated.
                    done()
                }
            }
        }
    }

    /** Finds the playable ROM for a game key among [roms]. */
    fun cartFinder(context: Context, roms: List<File>): (String) -> File? = { key ->
        roms.firstOrNull { localGame(context, it)?.gameKey == key }
            ?.let { RomArchive.playable(it, context.cacheDir) ?: it }
    }

    /**
     * Like query, but a TradeRefused yields a null reason with its message as the text. Any other
     * failure yields its mapped reason, plus the said text of a CloudException.
     */
    fun <T> ask(block: (CloudSync) -> T, done: (T?, CloudException.Reason?, String?) -> Unit) {
        worker.execute {
            // A missing engine fails as SIGNED_OUT without running block.
            val r = runCatching { block(engine() ?: throw CloudException(CloudException.Reason.SIGNED_OUT)) }
            val e = r.exceptionOrNull()
            main.post {
                done(
                    r.getOrNull(),
                    if (e is TradeRefused) null else reasonOf(e),
                    (e as? TradeRefused)?.message ?: (e as? CloudException)?.said,
                )
                // Only a successful block makes screens reload.
                if (r.isSuccess) generation++
            }
        }
    }

    /** Runs a trade, bringing the games it touches up to date before and after. */
    fun <T> trade(
        context: Context, roms: List<File>, gameKeys: Set<String>,
        block: (CloudTrades) -> T,
        done: (T?, CloudException.Reason?, String?) -> Unit
    ) {
        worker.execute {
            val r = runCatching {
                val sync = engine() ?: throw CloudException(CloudException.Reason.SIGNED_OUT)
                // Only synced copies of the listed keys take part; isSyncedCopy may adopt an
                // unrecorded ROM while filtering.
                val games = roms.mapNotNull { rom ->
                    localGame(context, rom)?.takeIf { it.gameKey in gameKeys && isSyncedCopy(sync, it, rom) }
                }

                // Brings every touched game up to date, refusing when a game is running or has a
                // conflict or rollback waiting, and rethrowing a failed sync.
                fun bringInStep() {
                    for (game in games) {
                        if (openGame == game.gameKey) throw TradeRefused(tr("Close {0} first", game.title))
                        val out = sync.sync(game)
                        if (out is CloudSync.Outcome.Failed) throw out.error
                        if (out is CloudSync.Outcome.Conflict || out is CloudSync.Outcome.Rollback) {
                            throw TradeRefused(tr("Pick which save of {0} to keep first", game.title))
                        }
                    }
                }

                // A refusal or failure here aborts before block runs, so no trade starts on stale
                // saves.
                bringInStep()
                // CloudTrades gets cartFinder, which can locate the playable ROM for any key among
                // roms.
                val answer = block(CloudTrades(sync.api, cartFinder(context, roms)))
                // The trade has already happened by now, so failures syncing afterwards are only
                // logged and the answer is still returned.
                runCatching { bringInStep() }.onFailure {
                    Log.w(TAG, "after a trade: ${it.javaClass.simpleName}")
                }
                answer
            }
            val e = r.exceptionOrNull()
            main.post {
                // A TradeRefused or a success gives a null reason; the refusal's text travels in
                // the third argument instead.
                done(
                    r.getOrNull(),
                    if (e is TradeRefused || e == null) null else reasonOf(e),
                    (e as? TradeRefused)?.message ?: (e as? CloudException)?.said,
                )
                if (r.isSuccess) generation++
            }
        }
    }

    /** Syncs a game before it launches. [done] gets the outcome and another
     *  device's live lease, or nulls when the sync takes longer than four
     *  seconds or the launch is told to skip it. */
    fun beforeLaunch(context: Context, rom: File, done: (CloudSync.Outcome?, CloudLease?) -> Unit) {
        // done is called at once on the caller's thread, so the launch proceeds without a sync.
        if (!allowedNow(context)) {
            done(null, null)
            return
        }
        // Each launch gets its own phase, so an older launch's timeout or skip closure acts only
        // on its own phase.
        val phase = AtomicInteger(WAITING)
        launchPhase = phase
        // Marked open before the sync, so a concurrent library sync treats the game as open.
        openRom = rom.absolutePath
        // Touched only inside posts on main, so it needs no locking; it ensures done runs once.
        var answered = false
        fun answer(out: CloudSync.Outcome?, lease: CloudLease?) = main.post {
            if (answered) return@post
            answered = true
            done(out, lease)
        }
        // Gives up only if the worker has not started by then; once STARTED, the launch waits for
        // the worker's answer.
        main.postDelayed({
            if (phase.compareAndSet(WAITING, GAVE_UP)) answer(null, null)
        }, 4000L)
        // Returns true when this call gave up or an earlier give-up already happened. It returns
        // false once the worker has started or finished.
        skipLaunch = {
            if (phase.compareAndSet(WAITING, GAVE_UP)) {
                answer(null, null)
                true
            } else {
                phase.get() == GAVE_UP
            }
        }
        worker.execute {
            // If the deadline already passed, started is false: the sync below still runs, told
            // through !started that nobody waits, and no answer is sent.
            val started = phase.compareAndSet(WAITING, STARTED)
            val none: Pair<CloudSync.Outcome?, CloudLease?> = null to null
            val r = runCatching {
                // Signed out, unkeyable, switched-off or non-synced ROMs all answer with two
                // nulls.
                val sync = engine() ?: return@runCatching none
                val game = localGame(context, rom) ?: return@runCatching none
                if (sync.state.get(game.gameKey).off || !isSyncedCopy(sync, game, rom)) return@runCatching none
                // A failed lease lookup counts as no lease rather than failing the launch.
                val lease = runCatching { sync.api.lease(game.gameKey) }.getOrNull()
                // Only another device's lease with a heartbeat in the last six minutes counts.
                val otherLease = if (lease == null || lease.deviceId == sync.api.deviceId ||
                    sync.api.serverNow() - lease.heartbeat >= 360000L
                ) null else lease
                val out = sync.syncOrSuggest(game, !started)
                // The tag is posted even when nobody is waiting for the answer.
                tagLater(rom, tagFor(sync, game, out))
                out to otherLease
            }
            // Any exception during the sync also becomes two nulls.
            val (out, lease) = r.getOrDefault(none)
            // Only the worker that claimed STARTED answers, and DONE is set first so skipLaunch
            // returns false from then on.
            if (started) {
                phase.set(DONE)
                answer(out, lease)
            }
        }
    }

    fun copyInto(
        context: Context, rom: File, fromKey: String, version: CloudVersion?, from: CloudHead?,
        done: (CloudSync.Outcome?) -> Unit
    ) {
        worker.execute {
            val r = runCatching {
                val sync = engine() ?: return@runCatching null
                val game = localGame(context, rom) ?: return@runCatching null
                // The game is open from another copy.
                if (openGame == game.gameKey && openRom != rom.absolutePath) return@runCatching null
                // The ROM is tagged from the copy's outcome before done runs.
                sync.copyInto(game, fromKey, version, from).also { tagLater(rom, tagFor(sync, game, it)) }
            }
            val out = r.getOrNull()
            // generation is bumped even when the copy was skipped or failed, and done then gets
            // null.
            main.post { generation++; done(out) }
        }
    }

    fun resolve(context: Context, rom: File, keepLocal: Boolean?, done: (CloudSync.Outcome?) -> Unit) {
        worker.execute {
            val r = runCatching {
                val sync = engine() ?: return@runCatching null
                val game = localGame(context, rom) ?: return@runCatching null
                // true keeps this device's save and false takes the cloud's. null defers the
                // choice, leaves the outcome null and keeps the ROM tagged CONFLICT.
                val out = when (keepLocal) {
                    true -> sync.keepLocal(game)
                    false -> sync.keepCloud(game)
                    null -> sync.decideLater(game).let { null }
                }
                tagLater(rom, if (out == null) Tag.CONFLICT else tagFor(sync, game, out))
                out
            }
            val out = r.getOrNull()
            main.post { generation++; done(out) }
        }
    }

    /** A launch that never happened must not keep the ROM marked open. */
    fun launchCancelled(rom: File) {
        // Only clears the mark when it still points at this ROM, so a newer launch's mark
        // survives.
        if (openRom == rom.absolutePath) openRom = null
    }

    fun gameStarted(context: Context, rom: File) {
        // When sync is not allowed, no lease is taken and the ROM is not marked open.
        if (!allowedNow(context)) return
        // openRom is set at once; openGame waits for the key lookup on the worker.
        openRom = rom.absolutePath
        worker.execute {
            val g = localGame(context, rom) ?: return@execute
            openGame = g.gameKey
            // A failed lease request is ignored; the renewal below tries again later.
            runCatching { engine()?.api?.holdLease(g.gameKey) }
        }

        // Cancels any earlier renewal chain, so a second start does not leave two running.
        leaseBeat?.let { main.removeCallbacks(it) }
        // Renews the lease on the open game every two minutes.
        val beat = object : Runnable {
            override fun run() {
                // The chain stops itself once closeGame clears openGame.
                val game = openGame ?: return
                // The renewal itself runs on the worker, keeping network calls off main.
                worker.execute { runCatching { engine()?.api?.holdLease(game) } }
                main.postDelayed(this, 120000L)
            }
        }
        // The first renewal comes two minutes after the start.
        main.postDelayed(beat, 120000L)
        leaseBeat = beat
    }

    fun afterPlay(
        context: Context,
        rom: File,
        stillOpen: Boolean,
        snapshot: ByteArray? = null,
        achievements: RaSnapshot? = null
    ) {
        // While the game is still open, the mark, the lease and the renewals are all kept, so a
        // save mid-play only uploads.
        if (!stillOpen && openRom == rom.absolutePath) openRom = null
        if (!stillOpen) leaseBeat?.let { main.removeCallbacks(it) }
        // Even when sync is not allowed, a closed game is released on the worker so its lease is
        // dropped.
        if (!allowedNow(context)) {
            if (!stillOpen) worker.execute {
                if (openGame != null) localGame(context, rom)?.let { closeGame(engine(), it.gameKey, rom) }
            }
            return
        }
        worker.execute {
            val sync = engine() ?: return@execute
            val plain = localGame(context, rom) ?: return@execute
            // Switched-off games and non-synced copies upload nothing, but are still released when
            // closed.
            if (sync.state.get(plain.gameKey).off || !isSyncedCopy(sync, plain, rom)) {
                if (!stillOpen) closeGame(sync, plain.gameKey, rom)
                return@execute
            }
            // If the save was captured in memory, sync that instead of the
            // possibly stale file on disk.
            val snapshotFile = snapshot?.let {
                // The worker is single-threaded, so only one afterPlay uses this fixed cache file
                // at a time.
                File(context.cacheDir, "cloud-snapshot.sav")
                    .also { f -> f.writeBytes(it) }
            }
            // Only the upload reads the snapshot file; plain keeps the real save path for tagging
            // and achievements.
            val game = if (snapshotFile != null) plain.copy(save = snapshotFile) else plain
            // A failed upload leaves out null, so the ROM's tag is not changed.
            val out = runCatching { sync.afterPlay(game) }.getOrNull()
            // Deleted whether or not the upload worked.
            snapshotFile?.delete()
            // Achievements go out only when the player enabled them, and sendAchievements skips
            // sets already sent.
            if (achievements != null && Prefs(context).cloudAchievements) {
                sendAchievements(sync.api, plain.gameKey, achievements)
            }
            if (!stillOpen) closeGame(sync, game.gameKey, rom)
            out?.let { tagLater(rom, tagFor(sync, plain, it)) }
        }
    }

    /** Marks a game closed and drops its lease. */
    private fun closeGame(sync: CloudSync?, gameKey: String, rom: File) {
        if (openGame == gameKey) openGame = null
        if (openRom == rom.absolutePath) openRom = null
        // Dropping the lease is best effort, and the open marks are cleared before it, even with
        // no engine.
        runCatching { sync?.api?.dropLease(gameKey) }
    }

    /** Sends a game's achievements unless the same set was already sent. */
    internal fun sendAchievements(api: CloudApi, gameKey: String, s: RaSnapshot) {
        val fingerprint = s.fingerprint
        // The record is kept in memory only, so after a restart each game's set is sent once more.
        if (sentAchievements[gameKey] == fingerprint) return
        val r = runCatching { api.putAchievements(gameKey, s) }
        if (r.isSuccess) {
            // Recorded only on success, so a failed send is retried with the next snapshot.
            sentAchievements[gameKey] = fingerprint
            main.post { generation++ }
        }
        r.onFailure { Log.i(TAG, "achievements not sent: ${it.message}") }
    }

    /** The cloud head, if another device moved the save since this copy last synced. */
    fun movedSince(context: Context, rom: File, done: (CloudHead?) -> Unit) {
        // Uses active rather than allowedNow, so this lookup runs even before the first sync is
        // confirmed or on a metered network.
        if (!active(context)) {
            done(null)
            return
        }
        worker.execute {
            val r = runCatching {
                val sync = engine() ?: return@runCatching null
                val game = localGame(context, rom) ?: return@runCatching null
                val head = sync.api.head(game.gameKey) ?: return@runCatching null
                val base = sync.state.get(game.gameKey).base ?: return@runCatching null
                // Null when the cloud has no head, when this copy has no synced base, when the
                // revisions match, or when this device made the head.
                if (base.rev == head.rev || head.deviceId == sync.api.deviceId) null else head
            }
            val head = r.getOrNull()
            main.post { done(head) }
        }
    }

    /** Run something against the engine, from the window. */
    fun <T> query(block: (CloudSync) -> T, done: (T?, CloudException.Reason?) -> Unit) {
        worker.execute {
            // A missing engine fails as SIGNED_OUT; non-cloud failures reach done as REFUSED.
            val r = runCatching { block(engine() ?: throw CloudException(CloudException.Reason.SIGNED_OUT)) }
            main.post {
                done(r.getOrNull(), reasonOf(r.exceptionOrNull()))
                if (r.isSuccess) generation++
            }
        }
    }

    /**
     * Reads the cached engine without building one, so it is null until some call has run
     * engine().
     */
    fun syncState(): SyncState? = engine?.state

    fun platformOf(rom: File): String =
        when (RomPatcher.platformOf(RomArchive.readAt(rom, 0L, 512) ?: ByteArray(0))) {
            RomPatcher.Platform.GB -> "gb"
            RomPatcher.Platform.GBC -> "gbc"
            RomPatcher.Platform.NDS -> "nds"
            RomPatcher.Platform.GBA -> "gba"
        }

    /** The cloud's view of a ROM, or null when it cannot sync. */
    fun localGame(context: Context, rom: File): LocalGame? {
        // AppleDouble files left beside ROMs, not games.
        if (rom.name.startsWith("._")) return null
        // ROMs with no key cannot sync and are left out.
        val key = CloudKeys.of(context, rom) ?: return null
        // Each lookup records the file, letting hooks and romForKey map a key back to a ROM.
        romsByKey[key] = rom
        // Falls back to reading the platform from the file when GameTitles has none recorded.
        val category = GameTitles.platform(context, rom) ?: GameTitles.platformOf(rom) { key }
        val resumePlatform = when (category) {
            RomCategory.GB -> "gb"
            RomCategory.GBC -> "gbc"
            RomCategory.NDS -> "nds"
            // 3DS saves are not synced.
            RomCategory.N3DS -> return null
            else -> "gba"
        }
        val prefs = Prefs(context)
        val gameCode = if (resumePlatform == "gba") {
            // A game code is read only for GBA ROMs, and a read failure leaves it null.
            runCatching { RomIdentity.gameCode(rom) }.getOrNull()
        } else null
        return LocalGame(
            key, GameTitles.label(context, prefs, rom), resumePlatform,
            SavesLocation.saveFor(context, prefs, rom),
            gameCode,
            GameTitles.isRetail(key),
        )
    }

    private fun auth(): CloudAuth = auth ?: throw CloudException(CloudException.Reason.SIGNED_OUT)

    /**
     * Built fresh per call, with headers from CloudOrigin for this app's signer added to every
     * request.
     */
    private fun transport(): UrlTransport = UrlTransport(always = CloudOrigin.headers(CloudSigner.of(app)))

    private fun romFor(game: LocalGame): File? = romsByKey[game.gameKey]

    fun thisDeviceId(): String? =
        preview?.deviceId ?: auth?.session?.did

    /** The ROM behind a game key, for anything that has the key and not the file. */
    fun romForKey(gameKey: String): File? = romsByKey[gameKey]

    /** Recorded whenever a ROM's game is looked up. */
    private val romsByKey = ConcurrentHashMap<String, File>()

    private fun afterSignIn() {
        // Forces a rebuild even for the same uid, so the engine picks up the new session.
        engine = null
        val sync = engine()
        // The rename after sign-in is best effort; its failure does not fail the sign-in.
        sync?.let { runCatching { it.api.renameDevice(deviceName(app), APP_VERSION) } }
        refreshStatus()
    }

    private fun refreshStatus() {
        val s = auth?.session
        // app may not be set yet, in which case the name is empty.
        val name = if (::app.isInitialized) deviceName(app) else ""
        val capture = { status = status.copy(signedIn = s != null || preview != null,
            email = s?.email ?: if (preview != null) "you@example.com" else null,
            deviceName = name) }
        // Applied at once on the main thread, and otherwise posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) capture() else main.post { capture() }
    }

    /**
     * Checked in order, so the first match wins: a switched-off game reads OFF even after a
     * Conflict outcome, and a stored conflict flag outranks a successful outcome.
     */
    private fun tagFor(e: CloudSync, g: LocalGame, out: CloudSync.Outcome): Tag = when {
        e.state.get(g.gameKey).off -> Tag.OFF
        out is CloudSync.Outcome.Conflict || out is CloudSync.Outcome.Rollback -> Tag.CONFLICT
        e.state.get(g.gameKey).conflict -> Tag.CONFLICT
        out is CloudSync.Outcome.Failed || out is CloudSync.Outcome.Waiting
            || out is CloudSync.Outcome.Unreadable -> Tag.WAITING
        else -> Tag.SYNCED
    }

    /**
     * Posted so the tags map is only replaced on main.
     */
    private fun tagLater(rom: File, tag: Tag) = main.post {
        tags = tags + (rom.absolutePath to tag)
    }

    private fun handleProblem(p: CloudException.Reason?) {
        // Only these two reasons sign the player out; other problems leave the session alone.
        if (p == CloudException.Reason.REVOKED || p == CloudException.Reason.SIGNED_OUT) {
            worker.execute {
                runCatching { auth?.signOut() }
                // Tags are left as they were, and refreshStatus then reports the player signed
                // out.
                engine = null; api = null; engineUid = null; refreshStatus()
            }
        }
    }

    /**
     * Any throwable that is not a CloudException becomes REFUSED.
     */
    private fun reasonOf(t: Throwable?): CloudException.Reason? = when (t) {
        null -> null
        is CloudException -> t.reason
        else -> CloudException.Reason.REFUSED
    }

    /**
     * The shared wrapper for calls whose done takes only a reason. It logs failures, then posts
     * done and a generation bump whether the call worked or not.
     */
    private fun run(done: (CloudException.Reason?) -> Unit, block: () -> Unit) = worker.execute {
        val r = runCatching { block() }
        val p = reasonOf(r.exceptionOrNull())
        if (p != null) {
            val e = r.exceptionOrNull()
            // Only a CloudException's message is logged; other exceptions are logged by class name
            // only.
            val said = if (e is CloudException) e.message else ""
            Log.w(TAG, "call failed: $p (${e?.javaClass?.simpleName}: $said)")
        }
        main.post { done(p); generation++ }
    }

    // ---- preview mode ----

    /** Point this process at a fake cloud, instead of a logged-in one. */
    fun usePreview(context: Context, cloud: FakeCloud.Device, firstSyncDone: Boolean = true) {
        app = context.applicationContext
        previewSignedOut = false
        preview = cloud
        // Dropped so that the engine() call below builds one against the fake device.
        engine = null
        // Lets a test start either before or after the first-sync confirmation.
        engine()?.state?.confirmed = firstSyncDone
        // Set directly, with no post, so a test can read it right away.
        status = Status(true, "you@example.com", cloud.deviceName, lastSyncAt = System.currentTimeMillis())
    }

    /** Preview mode, signed out. */
    fun usePreviewSignedOut(context: Context) {
        app = context.applicationContext
        preview = null
        // Dropping the engine means sync calls find none and fail or do nothing.
        engine = null
        previewSignedOut = true
        status = Status()
    }

    /** Wait for the queued work to finish, so a test can assert on its result. */
    fun settle() {
        // The worker runs tasks in order on one thread, so this returns once everything queued
        // earlier has run. It throws after ten seconds and does not wait for posts to main.
        worker.submit {}.get(10, TimeUnit.SECONDS)
    }

    /** Records a ROM under its game key, if that key is already cached. */
    fun know(context: Context, rom: File) {
        // Reads only the key cache and never the ROM file; uncached ROMs are not recorded.
        CloudKeys.cached(context, rom)?.let { romsByKey[it] = rom }
    }
}
