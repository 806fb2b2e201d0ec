/*
 * Connects a native RetroAchievements client to Kotlin state flows, and carries out the HTTP calls
 * that client asks for. Building an RaSession registers its callbacks with the client right away.
 * From then on, client events update the user, state and popup flows. Each server call the client
 * requests is routed through the proxy host if there is one, sent by requestAchievements in a
 * coroutine, then queued back by id and pumped. The host must call doFrame once per emulated
 * frame, which also advances the frame counter that gates progress popups.
 */
package com.garromex.app.achievements

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.time.Duration.Companion.seconds
import com.garromex.app.Prefs
import com.garromex.app.companion.AchievementGame
import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.AchievementsState
import com.garromex.app.companion.ChallengeIndicator
import com.garromex.app.companion.LeaderboardTracker
import com.garromex.app.companion.RaProxy
import com.garromex.app.game.RaClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Built lazily and shared by all calls. With expectSuccess off, a non-2xx reply comes back as a
 * response instead of an exception, so its status code reaches the native client.
 */
private val raHttp: HttpClient by lazy {
    HttpClient { expectSuccess = false
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 30_000
    } }
}

/** Sends a GET, or a POST of [post] when it is set (form-encoded unless [type] names
* another content type), and returns the status with the raw response bytes. */
internal suspend fun requestAchievements(
    agent: String,
    url: String,
    post: String?,
    type: String?,
): RaResponse {
    val response = raHttp.prepareRequest {
        url(url)
        header(HttpHeaders.UserAgent, agent)
        // With no post data the request keeps Ktor's default GET. serverCall turns an empty
        // postData into null, so an empty body is never sent.
        if (post != null) {
            method = HttpMethod.Post
            header(
                HttpHeaders.ContentType,
                type ?: "application/x-www-form-urlencoded",
            )
            setBody(post.encodeToByteArray())
        }
    }.execute()
    // The body is passed on as raw bytes without decoding, and the native client parses it.
    return RaResponse(response.status.value, response.body<ByteArray>())
}

/**
 * Age after which Account.stale reports that the proxy host should be looked up again.
 */
internal val PROXY_RECHECK = 30.seconds

/** "570 / 1,800" or "32%" to a fraction; null for anything this doesn't understand. */
fun progressFraction(text: String?): Double? {
    // Commas and spaces are removed first, so "570 / 1,800" becomes "570/1800" and returns
    // 570/1800 ≈ 0.317. Null, empty or all-space text returns null.
    val t = text?.replace(",", "")?.replace(" ", "")?.takeIf { it.isNotEmpty() } ?: return null
    // "32%" gives 0.32, and a non-numeric value before the % gives null.
    if (t.endsWith("%")) return t.dropLast(1).toDoubleOrNull()?.div(100.0)
    val parts = t.split('/')
    // Text with no slash, such as "570", or with two slashes, such as "1/2/3", is rejected.
    if (parts.size != 2) return null
    val num = parts[0].toDoubleOrNull() ?: return null
    // A zero or negative denominator returns null instead of dividing. The numerator has no upper
    // limit, so "5/2" gives 2.5.
    val den = parts[1].toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
    return num / den
}

/** True while any of these states is active, which keeps achievement work idle. */
fun achievementsIdle(
    cheats: Boolean,
    shinyOdds: Boolean,
    coopBattle: Boolean,
    wildPin: Boolean,
) = cheats || shinyOdds || coopBattle || wildPin

/**
 * One RetroAchievements session over the native [client]: sign-in, the loaded game's lists and
 * pop-ups, and the server calls the client asks for (sent through RAOfflineProxy's host when the
 * [account] has one). [prefs] is read when needed; [debug] logs every server call.
 */
class RaSession(
    private val client: RaClient,
    private val prefs: () -> Prefs?,
    private val scope: CoroutineScope,
    private val debug: Boolean,
    private val log: (String) -> Unit,
    private val allProgress: (Int, Int, ByteArray?) -> Unit,
) {
    /** Where RA calls go: RAOfflineProxy's loopback host, or null for the site itself. */
    inner class Account {
        /**
         * Marked volatile so a host set by proxyChecked is seen when serverCall reads it from
         * another thread.
         */
        @Volatile var proxyHost: String? = null
            private set
        /**
         * Starts at 0, so stale is true until the first proxyChecked.
         */
        @Volatile private var checkedAt = 0L

        /**
         * A null host means calls go directly to the site. Recording the time restarts the
         * PROXY_RECHECK window.
         */
        fun proxyChecked(host: String?) {
            proxyHost = host
            checkedAt = System.currentTimeMillis()
        }

        /** Whether the proxy's host is older than [PROXY_RECHECK] and should be looked up again. */
        val stale: Boolean get() = System.currentTimeMillis() - checkedAt > PROXY_RECHECK.inWholeMilliseconds
    }

    val account = Account()

    private val _user = MutableStateFlow<RaUser?>(null)
    val user: StateFlow<RaUser?> = _user
    private val _signingIn = MutableStateFlow(false)
    val signingIn: StateFlow<Boolean> = _signingIn
    private val _state = MutableStateFlow(AchievementsState())
    val state: StateFlow<AchievementsState> = _state
    /**
     * Popups are sent with tryEmit, which never suspends. Once 16 popups are waiting for a slow
     * collector, further ones are dropped.
     */
    private val _popups = MutableSharedFlow<AchievementPopup>(extraBufferCapacity = 16)
    val popups: SharedFlow<AchievementPopup> = _popups

    /**
     * Set by login and called at most once by onLogin, which then clears it. retry leaves it
     * unset, so a token sign-in has no completion callback.
     */
    @Volatile private var pendingLogin: ((Boolean, String?) -> Unit)? = null
    @Volatile private var idle = false
    /**
     * Counts doFrame calls and serves as the timestamp passed to the progress gate.
     */
    private var frame = 0L
    /**
     * Reset when a game loads or unloads, fed by progress events in event, and checked against
     * listed progress in doFrame.
     */
    private val progress = ProgressGate<AchievementPopup>()

    private val callbacks = object : RaClient.Callbacks {
        override fun onAllProgress(token: Int, result: Int, bytes: ByteArray?) = allProgress(token, result, bytes)

        override fun onLog(message: String) = log(message)

        override fun onLogin(result: Int, error: String?, user: String?, displayName: String?,
                             token: String?, avatarUrl: String?, score: Int, softcoreScore: Int) {
            // ok implies user is non-null, which the user!! below relies on.
            val ok = result == 0 && user != null
            if (ok) {
                // The token is saved only when one is returned, so an earlier stored token
                // survives a sign-in that returns none.
                prefs()?.let { p -> p.raUsername = user; if (token != null) p.raToken = token }
                _user.value = RaUser(user!!, displayName ?: user, avatarUrl, score, softcoreScore)
                _state.update { it.copy(user = user, offline = false) }
            } else {
                log("login failed: ${error ?: result}")
            }
            // signingIn is cleared on success and on failure alike. The pending callback is
            // cleared after it runs, so a later onLogin cannot call it again.
            _signingIn.value = false
            pendingLogin?.invoke(ok, error)
            pendingLogin = null
        }

        override fun onGameLoaded(result: Int, error: String?, gameId: Int, title: String?, badgeUrl: String?,
                                  hash: String?, achievements: Int, unlocked: Int, points: Int, pointsUnlocked: Int) {
            // On a failed load the previous game, lists and progress gate stay as they were.
            if (result != 0) {
                log("game not loaded: ${error ?: result}")
                return
            }
            // The gate is reset before the new lists go in, so progress waiting from the previous
            // game is not compared against this game's achievements.
            progress.reset()
            _state.update {
                it.copy(
                    game = AchievementGame(gameId, title ?: "", badgeUrl),
                    achievements = parseAchievementList(client.raAchievementList()),
                    leaderboards = parseLeaderboardList(client.raLeaderboardList()),
                )
            }
        }

        override fun onEvent(type: Int, id: Int, title: String?, description: String?,
                             badgeUrl: String?, extra: String?, points: Int) =
            event(RaEvent(type, id, title, description, badgeUrl, extra ?: "", points))

        override fun onLeaderboardEntries(token: Int, aroundUser: Boolean, result: Int,
                                          error: String?, bytes: ByteArray?, total: Int) {
            if (result != 0) log("leaderboard not fetched: ${error ?: result}")
        }

        // Empty postData and contentType mean a GET and the default form-encoded type.
        override fun serverCall(id: Int, url: String, postData: String, contentType: String) {
            val target = RaProxy.route(url, account.proxyHost)
            if (debug) log("call $id: $target")
            scope.launch {
                // Any exception, such as a timeout or network failure, becomes status 0 with an
                // empty body, so the client still gets a response for this id.
                val r = runCatching {
                    requestAchievements(client.raUserAgentClause(), target, postData.ifEmpty { null }, contentType.ifEmpty { null })
                }.getOrElse { RaResponse(0, null) }
                client.raQueueResponse(id, r.status, r.body ?: ByteArray(0))
                // Pumping right after queueing lets the client process the response without
                // waiting for the next frame.
                client.raPump()
            }
        }
    }

    /** Whether the achievements client started. */
    val started = client.initialize(callbacks).also { if (!it) log("achievements client did not start") }

    private fun event(e: RaEvent) {
        val p = prefs()
        // Missing prefs count as both popup settings being on.
        fun pop(popup: AchievementPopup) {
            if (popupAllowed(popup.kind, p?.raPopups ?: true, p?.raProgressPopups ?: true)) _popups.tryEmit(popup)
        }
        when (e.type) {
            RaEvent.ACHIEVEMENT_TRIGGERED -> {
                // The whole list is read again so the unlocked achievement shows as unlocked in
                // state.
                _state.update { it.copy(achievements = parseAchievementList(client.raAchievementList())) }
                pop(AchievementPopup(AchievementPopup.Kind.NOTICE, e.title ?: "", e.description ?: ""))
            }
            RaEvent.PROGRESS_SHOW, RaEvent.PROGRESS_UPDATE ->
                progress.offer(e.id, e.extra, frame, AchievementPopup(AchievementPopup.Kind.PROGRESS, e.title ?: "", e.extra))?.let(::pop)
            // A repeated show for the same id adds a second indicator. Hide removes every
            // indicator with that id.
            RaEvent.CHALLENGE_SHOW -> _state.update { it.copy(challenges = it.challenges + ChallengeIndicator(e.id, e.title ?: "", e.badgeUrl)) }
            RaEvent.CHALLENGE_HIDE -> _state.update { it.copy(challenges = it.challenges.filter { c -> c.id != e.id }) }
            RaEvent.TRACKER_SHOW, RaEvent.TRACKER_UPDATE ->
                _state.update { it.copy(trackers = it.trackers.filter { t -> t.id != e.id } + LeaderboardTracker(e.id, e.extra)) }
            RaEvent.TRACKER_HIDE -> _state.update { it.copy(trackers = it.trackers.filter { t -> t.id != e.id }) }
            RaEvent.DISCONNECTED -> {
                _state.update { it.copy(offline = true) }
                pop(offlinePopup())
            }
            RaEvent.RECONNECTED -> _state.update { it.copy(offline = false) }
            RaEvent.SERVER_ERROR -> log("server error: ${e.extra}")
        }
    }

    /**
     * done is stored before the client call, so an onLogin that arrives during that call still
     * finds it.
     */
    fun login(user: String, password: String, done: (Boolean, String?) -> Unit) {
        pendingLogin = done
        _signingIn.value = true
        client.raLoginWithPassword(user, password)
    }

    /** Signs in again with the stored token, as after the site was out of reach. */
    fun retry() {
        val p = prefs() ?: return
        val user = p.raUsername ?: return
        val token = p.raToken ?: return
        _signingIn.value = true
        client.raLoginWithToken(user, token)
    }

    fun logout() {
        client.raLogout()
        // The username is kept but the token is cleared, so retry after logout returns early.
        prefs()?.raToken = null
        _user.value = null
        _state.value = AchievementsState()
    }

    /**
     * Returns only whether the load started. The game and its lists arrive later through
     * onGameLoaded.
     */
    fun loadGame(hash: String): Boolean = client.raLoadGame(hash)

    fun unloadGame() {
        client.raUnloadGame()
        progress.reset()
        // Keeps the user and offline flag and clears the game, lists, challenges and trackers.
        _state.update { AchievementsState(user = it.user, offline = it.offline) }
    }

    fun setIdle(idle: Boolean) {
        this.idle = idle
    }

    /** Once per emulated frame: evaluates the achievements, or only keeps the client alive while idle. */
    fun doFrame() {
        // Incremented before the client step, so anything offered during this frame carries the
        // new count.
        frame++
        if (idle) client.raIdle() else client.raDoFrame()
        // Compares only while the gate holds something, checking each achievement's listed
        // progress against it.
        if (progress.waiting) {
            val list = _state.value.achievements.map { it.id to it.progress }
            progress.listed(list, frame).forEach { _popups.tryEmit(it) }
        }
    }

    /**
     * The result comes back through onAllProgress to allProgress, tagged with the same token.
     */
    fun fetchAllProgress(token: Int, console: Int) = client.raFetchAllProgress(token, console)

    /** The loaded game's achievement progress, kept beside a save state (empty while no game is loaded). */
    fun serializeProgress(): ByteArray = client.raSerializeProgress()

    /** Gives the runtime back the progress kept with a state that loaded. */
    fun deserializeProgress(data: ByteArray) = client.raDeserializeProgress(data)
}
