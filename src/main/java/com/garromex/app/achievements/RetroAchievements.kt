package com.garromex.app.achievements

import android.util.Log
import com.garromex.app.Prefs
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

    /** A co-op battle keeps achievement work idle while it lasts. */
    fun setCoopBattle(busy: Boolean) {
        coopBattle = busy
        androidRa.setIdle(achievementsIdle(false, false, coopBattle, false))
    }
}
