package com.garromex.app

/** Native input hooks used by the lock. */
interface LockNative {
    /**
     * Nullable result; callers must treat null apart from an empty array.
     */
    fun held(): IntArray?
    fun go(id: Int): Int
    fun setActive(on: Boolean)
    fun install(): Boolean
    fun uninstall()
    fun cancel()
}
