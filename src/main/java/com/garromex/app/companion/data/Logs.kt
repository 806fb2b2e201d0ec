package com.garromex.app.companion.data

/**
 * The shared code's log lines. The host app routes them through [sink] (tag, warning?, message,
 * throwable); with no sink they go nowhere.
 */
object Logs {
    const val TAG = "garromex"

    @Volatile
    var sink: ((tag: String, warn: Boolean, msg: String, t: Throwable?) -> Unit)? = null

    fun i(msg: String, tag: String = TAG) {
        sink?.invoke(tag, false, msg, null)
    }

    fun w(msg: String, t: Throwable? = null, tag: String = TAG) {
        sink?.invoke(tag, true, msg, t)
    }
}
