/*
 * Plain stand-in for RaNative, the native RetroAchievements runtime (the rcheevos client inside
 * the app's native library), which is not part of this source tree. It holds no achievement
 * sets and reaches no server: a login is answered as failed, no game loads (the hash asked for
 * is kept in [lastLoadHash]), every list is empty, and it never asks for a server call. Whether
 * the last frame only kept it alive (raIdle) or asked it to evaluate (raDoFrame) is kept in [idling],
 * and the progress last given back (raDeserializeProgress) in [restored]; with no game it has none to give.
 */
package com.garromex.app.achievements

import com.garromex.app.game.RaClient

object RaNative : RaClient {
    private const val NO_RUNTIME = "RetroAchievements runtime not present"

    @Volatile private var callbacks: RaClient.Callbacks? = null

    override fun initialize(callbacks: RaClient.Callbacks): Boolean {
        this.callbacks = callbacks
        return true
    }

    override fun raLoginWithPassword(user: String, password: String) = loginFailed()

    override fun raLoginWithToken(user: String, token: String) = loginFailed()

    private fun loginFailed() {
        callbacks?.onLogin(-1, NO_RUNTIME, null, null, null, null, 0, 0)
    }

    /** The hash of the last game the app asked to load. */
    @Volatile var lastLoadHash: String? = null

    override fun raLoadGame(hash: String): Boolean {
        lastLoadHash = hash
        return false
    }

    override fun raAchievementList(): ByteArray = ByteArray(0)

    override fun raLeaderboardList(): ByteArray = ByteArray(0)

    override fun raUserAgentClause(): String = "rcheevos/stand-in"

    override fun raDebugStatus(): String = NO_RUNTIME

    override fun raFetchAllProgress(token: Int, console: Int) {
        callbacks?.onAllProgress(token, -1, null)
    }

    override fun raQueueResponse(id: Int, status: Int, body: ByteArray) = Unit

    override fun raPump() = Unit

    /** Whether the last frame the app ran only kept the runtime alive. */
    @Volatile var idling = false

    override fun raIdle() { idling = true }

    override fun raUnloadGame() = Unit

    override fun raLogout() = Unit

    override fun raFetchLeaderboard(token: Int, id: Int, aroundUser: Boolean, first: Int, count: Int) {
        callbacks?.onLeaderboardEntries(token, aroundUser, -1, NO_RUNTIME, null, 0)
    }

    /** With no game loaded there is no progress to keep. */
    override fun raSerializeProgress(): ByteArray = ByteArray(0)

    /** The progress the app gave back last (a loaded state's), kept in [restored]. */
    @Volatile var restored: ByteArray? = null

    override fun raDeserializeProgress(data: ByteArray) { restored = data }

    override fun raDoFrame() { idling = false }
}
