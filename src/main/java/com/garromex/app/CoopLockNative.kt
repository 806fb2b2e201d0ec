package com.garromex.app

/** Real JNI for the story lock hook (Java_com_garromex_app_CoopLockNative_*). */
object CoopLockNative {
    init {
        // Runs on first use of the object.
        System.loadLibrary("garromex")
    }

    external fun cancel()

    /**
     * CoopLock treats -1 as not accepted.
     */
    external fun go(id: Int): Int

    external fun held(): IntArray

    external fun install(): Int

    external fun setActive(on: Boolean)

    external fun uninstall()
}
