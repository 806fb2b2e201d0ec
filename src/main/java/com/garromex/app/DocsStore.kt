package com.garromex.app

import android.content.Context
import okio.Path.Companion.toOkioPath

/**
 * Entry point to the docs cache kept under the app's files dir, keyed to this build's version.
 */
object DocsStore {
    /**
     * This object keeps no reference; each call asks DocsCache.at afresh.
     */
    internal fun cache(context: Context): DocsCache =
        DocsCache.at(context.applicationContext.filesDir.toOkioPath() / "docs", "1.7.1-beta.2")

    fun prefetch(context: Context) {
        cache(context).prefetch()
    }
}
