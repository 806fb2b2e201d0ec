/*
 * Loads the native 3DS library on first use, from a downloaded native pack when the feature flag
 * is on and that pack exists, otherwise from the bundled copy, and exposes its JNI calls. attach
 * must run first, or load never looks for a pack and only the bundled library is tried. Reads of
 * available keep retrying the load until it succeeds, except for a pack file that has already
 * failed. probeCart and init wrap private native calls with parsing and setup.
 */
package com.garromex.app.n3ds

import android.content.Context
import android.util.Log
import android.view.Surface
import com.garromex.app.FeatureFlags
import com.garromex.app.NativePacks

/**
 * Thin bridge to libpk_n3ds.
 */
object N3dsNative {
    const val STATUS_ENCRYPTED = 8
    const val TOUCH_DOWN = 0
    const val TOUCH_MOVE = 1
    const val TOUCH_UP = 2

    /**
     * Volatile so a context stored by attach on one thread is seen by load on another.
     */
    @Volatile
    private var appContext: Context? = null

    /** The library file that last failed to load, so the same file isn't tried again. */
    private var failed: String? = null

    /**
     * Read outside the lock by available; volatile lets a true set inside the synchronized load
     * show on other threads.
     */
    @Volatile
    private var loaded = false

    fun attach(context: Context) {
        // Keeps the application context rather than the passed one, so this singleton doesn't hold
        // on to an Activity.
        appContext = context.applicationContext
    }

    /** The native pack that still has to be fetched, or null when it is ready or not needed. */
    fun missingPack(context: Context): NativePacks.Pack? {
        if (!FeatureFlags.n3ds()) return null
        val pack = NativePacks.pack(context, "n3ds") ?: return null
        return if (!NativePacks.ready(context, pack)) pack else null
    }

    /**
     * Once loaded is true the synchronized load is skipped; until then each read tries again.
     */
    val available: Boolean get() = loaded || load()

    /** Loads the library from its pack when there is one, else the bundled one. */
    @Synchronized
    private fun load(): Boolean {
        // Checked again under the lock, since another thread may have loaded while this one
        // waited.
        if (loaded) return true
        if (!FeatureFlags.n3ds()) return false
        val context = appContext
        val pack = if (context != null) NativePacks.pack(context, "n3ds") else null
        val path = if (context != null && pack != null) {
            // A pack that exists but isn't ready blocks loading; the bundled library isn't tried
            // instead.
            if (!NativePacks.ready(context, pack)) return false
            NativePacks.file(context, pack).absolutePath
        } else {
            null
        }
        val lastFailed = failed
        // Only a failed pack file is skipped; a failed bundled load stores a null path, so it is
        // retried on the next read.
        if (lastFailed != null && lastFailed == path) return false
        // runCatching also catches UnsatisfiedLinkError, so a bad library gives false instead of
        // crashing.
        val result = runCatching {
            if (path == null) System.loadLibrary("pk_n3ds") else System.load(path)
        }
        result.exceptionOrNull()?.let {
            failed = path
            Log.w("garromex/n3ds", "libpk_n3ds didn't load", it)
        }
        loaded = result.isSuccess
        return loaded
    }

    /** Parse a .3ds/.cci with no core. Null when the library isn't available. */
    fun probeCart(path: String): Probe? {
        if (!available) return null
        // The native result is status, hex program id and title, split on tabs; for example
        // "0\t1A\t" gives Probe(0, 26, ""). A non-numeric status gives null, and an empty or
        // absent id gives a null programId.
        val parts = probe(path)?.split('\t') ?: return null
        return Probe(parts[0].toIntOrNull() ?: return null,
            parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.toULong(16)?.toLong(),
            parts.getOrNull(2).orEmpty())
    }

    fun init(userDir: String): Boolean {
        N3dsAndroidUtils.root = userDir
        return init(userDir, N3dsAndroidUtils::class.java)
    }

    @JvmStatic
    external fun frames(): Long

    @JvmStatic
    external fun gameFps(): Double

    @JvmStatic
    private external fun init(userDir: String, utils: Class<*>): Boolean

    @JvmStatic
    external fun loadState(path: String): Boolean

    @JvmStatic
    external fun modules(root: Int): String?

    @JvmStatic
    private external fun probe(path: String): String?

    @JvmStatic
    external fun readMemory(ranges: IntArray): ByteArray?

    @JvmStatic
    external fun run(path: String, oneSurfaceLayout: Int, useSecond: Boolean): Int

    @JvmStatic
    external fun saveState(path: String): Boolean

    @JvmStatic
    external fun screenshot(width: Int, height: Int, bottom: Boolean = false): IntArray?

    @JvmStatic
    external fun setButtons(bits: Int)

    @JvmStatic
    external fun setCustomTextures(on: Boolean)

    @JvmStatic
    external fun setPaused(paused: Boolean)

    @JvmStatic
    external fun setResolution(factor: Int)

    @JvmStatic
    external fun setSpeed(percent: Int)

    @JvmStatic
    external fun setStick(x: Float, y: Float)

    @JvmStatic
    external fun setSurface(which: Int, surface: Surface?)

    @JvmStatic
    external fun setVolume(thousandths: Int)

    /** Stops the emulation loop. */
    @JvmStatic
    external fun stop()

    @JvmStatic
    external fun touch(which: Int, x: Int, y: Int, action: Int)

    @JvmStatic
    external fun writeMemory(address: Int, data: ByteArray): Boolean

    /** Bits for [setButtons]. */
    object Button {
        /**
         * Each button is one bit, OR them together for setButtons: A with START gives 1025.
         */
        const val A = 1
        const val B = 2
        const val X = 4
        const val Y = 8
        const val UP = 16
        const val DOWN = 32
        const val LEFT = 64
        const val RIGHT = 128
        const val L = 256
        const val R = 512
        const val START = 1024
        const val SELECT = 2048
        const val ZL = 16384
        const val ZR = 32768
        const val HOME = 65536
    }

    data class Probe(val status: Int, val programId: Long?, val title: String) {
        val encrypted: Boolean get() = status == STATUS_ENCRYPTED
    }

}
