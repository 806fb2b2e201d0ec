/*
 * Runs the official-kit update in the background, but only when the feature flag and the player's
 * auto setting are on, no sync is already running, and EVERY_MS has passed since the last recorded
 * check. syncIfDue does these checks and starts a thread that calls sync. sync gives
 * OfficialKitUpdater the kit folder, the list of disabled kits, add and delete callbacks on
 * GameKitFiles, and get as its downloader. The running flag is shared by the caller and that
 * thread, and it is cleared in finally, so a failed sync does not block the next one.
 */
package com.garromex.app

import android.content.Context
import android.util.Log
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.KitError
import com.garromex.app.companion.kits.OfficialKitUpdater
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import okio.Path.Companion.toOkioPath

/**
 * Keeps the official kits current when the player has switched that on. The
 * check runs on a background thread at most every [EVERY_MS].
 */
object OfficialKitSync {
    const val EVERY_MS = 6L * 60 * 60 * 1000
    @Volatile private var running = false

    fun syncIfDue(context: Context, onChanged: () -> Unit) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        if (!FeatureFlags.gameKits(app) || !prefs.officialKitsAuto || running) return
        // The check time is stored only after sync and onChanged return without an exception, so a
        // failure leaves the sync due again. EVERY_MS is 21,600,000 ms, so a call 5 hours after
        // the last check returns here.
        if (System.currentTimeMillis() - prefs.officialKitsCheckedAt < EVERY_MS) return
        running = true
        Thread({
            try {
                if (sync(app)) onChanged()
                prefs.officialKitsCheckedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                Log.w("garromex", "official kits: ${e.message}")
            } finally {
                running = false
            }
        }, "garromex-official-kits").start()
    }

    /** Pull every official kit. True if anything changed. Off the main thread. */
    @Throws(KitError::class)
    fun sync(context: Context): Boolean = OfficialKitUpdater.sync(
        GameKitFiles.dir(context).toOkioPath(), "1.7.1-beta.2", { Prefs(context).gameKitsOff },
        { GameKitFiles.add(context, it) }, { GameKitFiles.delete(context, it) },
        ::get, { Log.w("garromex", it) })

    /** Pull one kit right now. */
    fun getOne(context: Context, id: String): GameKit = OfficialKitUpdater.getOne(id,
        "1.7.1-beta.2", { GameKitFiles.add(context, it) },
        { GameKitFiles.delete(context, it) }, ::get)

    fun fetch(url: String, max: Int): ByteArray = get(url, max)

    /** Downloads [url], failing on a reply other than 200 or on more than [max] bytes. */
    private fun get(url: String, max: Int): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "GarroMex/1.7.1-beta.2 (Android)")
        }
        try {
            if (c.responseCode != 200) throw KitError("$url: HTTP ${c.responseCode}")
            return c.inputStream.use { input ->
                ByteArrayOutputStream().also { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        // The size is checked after each chunk of up to 16 KiB is written, so up
                        // to one chunk past max may be held before the failure.
                        if (out.size() > max) throw KitError("$url is too big")
                    }
                }.toByteArray()
            }
        } finally {
            c.disconnect()
        }
    }
}
