package com.garromex.app.game

/** The native achievements client and the callbacks it reports through. */
interface RaClient {
    fun initialize(callbacks: Callbacks): Boolean
    fun raLoginWithPassword(user: String, password: String)
    fun raLoginWithToken(user: String, token: String)
    fun raLoadGame(hash: String): Boolean
    fun raAchievementList(): ByteArray
    fun raLeaderboardList(): ByteArray
    fun raUserAgentClause(): String
    fun raDebugStatus(): String
    fun raFetchAllProgress(token: Int, console: Int)
    /**
     * id is the one given to serverCall for this request.
     */
    fun raQueueResponse(id: Int, status: Int, body: ByteArray)
    fun raPump()
    fun raIdle()
    fun raUnloadGame()
    fun raLogout()
    // Requests `count` entries of leaderboard `id` starting at rank `first`,
    // or the entries around the user when `aroundUser` is set.
    fun raFetchLeaderboard(token: Int, id: Int, aroundUser: Boolean, first: Int, count: Int)
    fun raSerializeProgress(): ByteArray
    fun raDeserializeProgress(data: ByteArray)
    fun raDoFrame()

    interface Callbacks {
        // token is the value passed to raFetchAllProgress, so a result can be matched to its
        // request.
        fun onAllProgress(token: Int, result: Int, bytes: ByteArray?)
        fun onLog(message: String)
        fun onLogin(result: Int, error: String?, user: String?, displayName: String?,
                    token: String?, avatarUrl: String?, score: Int, softcoreScore: Int)
        fun onGameLoaded(result: Int, error: String?, gameId: Int, title: String?,
                         badgeUrl: String?, hash: String?, achievements: Int,
                         unlocked: Int, points: Int, pointsUnlocked: Int)
        fun onEvent(type: Int, id: Int, title: String?, description: String?,
                    badgeUrl: String?, extra: String?, points: Int)
        // token and aroundUser repeat those of the raFetchLeaderboard call this answers. bytes may
        // be null, for example alongside an error.
        fun onLeaderboardEntries(token: Int, aroundUser: Boolean, result: Int,
                                 error: String?, bytes: ByteArray?, total: Int)
        /** A server request the client wants made; the answer goes back through [raQueueResponse]. */
        fun serverCall(id: Int, url: String, postData: String, contentType: String)
    }
}
