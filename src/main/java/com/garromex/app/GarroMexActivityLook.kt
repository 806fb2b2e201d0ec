package com.garromex.app

import com.garromex.app.companion.PlayerLookSession
import java.util.WeakHashMap
import okio.Path.Companion.toOkioPath

/** Each game screen's look session, made on first use. */
private val lookSessions = WeakHashMap<GarroMexActivity, PlayerLookSession>()

/**
 * The game screen's dress-up session for the running ROM: it follows the snapshots
 * (SnapshotObserver) and knows the protagonist's sex (GarroMexCoopEnv). The worn look is
 * published through PlayerLook.worn; the patch for the core is handed on by the game screen's
 * player look once that runs.
 */
val GarroMexActivity.lookSession: PlayerLookSession
    get() = synchronized(lookSessions) {
        lookSessions.getOrPut(this) { PlayerLookSession(Prefs(this), filesDir.toOkioPath()) { } }
    }
