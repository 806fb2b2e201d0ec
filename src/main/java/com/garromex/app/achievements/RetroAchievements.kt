package com.garromex.app.achievements

import android.util.Log
import com.garromex.app.Prefs
import com.garromex.app.SharedRaBoxArt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Read lazily through the session's lambda, so prefs set after construction still reach it;
 * volatile so threads from the Default dispatcher see the write.
 */
@Volatile
private var androidPrefs: Prefs? = null

// The app's RetroAchievements session: messages go to logcat, progress is handed to [RetroAchievements].
private val androidRa = RaSession(
    RaNative,
    { androidPrefs },
    CoroutineScope(SupervisorJob() + Dispatchers.Default),
    false,
    { Log.i("garromex/ra", it) },
    { first, second, data -> RetroAchievements.receiveAllProgress(first, second, data) },
)

/** The app's one RetroAchievements session and what the rest of the app reports to it. */
object RetroAchievements {
    val session: RaSession get() = androidRa
    val account: RaSession.Account get() = androidRa.account

    private var coopBattle = false

    /** The running game's cheats, shiny odds and wild pin, as its screen tells them: each keeps achievement work idle while on. */
    var cheats = false
        set(on) { field = on; syncIdle() }
    var shinyOdds = false
        set(on) { field = on; syncIdle() }
    var wildPin = false
        set(on) { field = on; syncIdle() }

    /** Hands the session its settings and signs in again with a stored token. */
    fun attach(prefs: Prefs) {
        androidPrefs = prefs
        androidRa.retry()
    }

    private val progressWaiters = java.util.concurrent.ConcurrentHashMap<Int, (ByteArray?) -> Unit>()
    private val nextToken = java.util.concurrent.atomic.AtomicInteger(1)

    /** Asks for the user's progress in every game of [console]; [done] gets the raw list, or null. */
    fun fetchAllProgress(console: Int, done: (ByteArray?) -> Unit) {
        val token = nextToken.getAndIncrement()
        progressWaiters[token] = done
        androidRa.fetchAllProgress(token, console)
    }

    fun receiveAllProgress(token: Int, result: Int, data: ByteArray?) {
        progressWaiters.remove(token)?.invoke(if (result == 0) data else null)
    }

    /** Whether the achievements client started. */
    val available: Boolean get() = androidRa.started

    /** Whether a sign-in (user and token) is stored. */
    val accountSaved: Boolean get() = androidPrefs?.let { it.raUsername != null && it.raToken != null } == true

    /** The game ID of [hash]: 0 when it names no set, null when the site can't be reached. Blocking. */
    fun lookupGameId(hash: String): Int? = SharedRaBoxArt.lookupGameId(hash)

    /** The user's progress in every game of [console], by game ID, or null when it can't be loaded. Blocking. */
    fun progress(console: Int): Map<Int, GameProgress>? {
        val got = java.util.concurrent.LinkedBlockingQueue<Result<ByteArray?>>()
        fetchAllProgress(console) { got.put(Result.success(it)) }
        return got.poll(30, java.util.concurrent.TimeUnit.SECONDS)?.getOrNull()?.let(::parseAllProgress)
    }

    /** A co-op battle keeps achievement work idle while it lasts. */
    fun setCoopBattle(busy: Boolean) {
        coopBattle = busy
        syncIdle()
    }

    private fun syncIdle() = androidRa.setIdle(achievementsIdle(cheats, shinyOdds, coopBattle, wildPin))
}

/** The user's achievements in one game: unlocked (in any mode), of [total], and unlocked in hardcore. */
class GameProgress(val total: Int, val unlocked: Int, val unlockedHardcore: Int)

/**
 * The raw all-progress list: one entry per game, four little-endian 32-bit fields each (game ID,
 * total, unlocked, unlocked in hardcore), as the runtime reports a game's progress.
 */
internal fun parseAllProgress(bytes: ByteArray): Map<Int, GameProgress> = buildMap {
    val b = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    while (b.remaining() >= 16) put(b.int, GameProgress(b.int, b.int, b.int))
}
