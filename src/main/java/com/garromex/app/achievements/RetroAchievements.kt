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
