package com.garromex.app.companion.coop

/**
 * An outgoing byte stream with a bounded backlog.
 */
interface CoopPipe {

    /**
     * False means the bytes were dropped, and that raises nothing: the caller
     * decides what a dropped packet means for it.
     */
    fun offer(bytes: ByteArray): Boolean

    fun closeSoon()
    fun closeNow()

    /**
     * Bytes offered but not yet sent on.
     */
    val backlog: Int

    companion object {
        /**
         * CAPACITY sits 64 bytes above APP_BACKLOG.
         */
        const val CAPACITY = 320
        const val APP_BACKLOG = 256
    }
}
