package com.garromex.app.wii

import android.util.Log
import android.view.Surface
import com.garromex.app.FeatureFlags

/**
 * The JNI bridge to the Wii core.
 */
object WiiNative {
    /** Bits for [setButtons]. */
    object Button {
        /**
         * Each button is its own bit, combined with or. A with UP is 1 or 128 = 129.
         */
        const val A = 1
        const val B = 2
        const val ONE = 4
        const val TWO = 8
        const val PLUS = 16
        const val MINUS = 32
        const val HOME = 64
        const val UP = 128
        const val DOWN = 256
        const val LEFT = 512
        const val RIGHT = 1024
    }

    /** Platform values in [Probe.platform]. */
    const val PLATFORM_WII = 2

    const val PLATFORM_GAMECUBE = 0

    data class Probe(val gameId: String, val platform: Int, val title: String)

    /**
     * What a disc is, without starting the console; null if the core isn't
     * available or the disc can't be read.
     */
    fun probeDisc(path: String): Probe? {
        if (!available) return null
        val raw = probe(path) ?: return null
        /**
         * Expected as id, platform and title separated by tabs.
         */
        val parts = raw.split('\t')
        /**
         * A missing id or a non-numeric platform gives null. A missing title gives an empty one.
         */
        return Probe(parts.getOrNull(0) ?: return null, parts.getOrNull(1)?.toIntOrNull() ?: return null, parts.getOrNull(2).orEmpty())
    }

    @JvmStatic
    private external fun probe(path: String): String?

    /**
     * Whether the Wii feature is on and its library loaded; loaded once, on
     * first use.
     */
    val available: Boolean by lazy {
        // The flag is checked first, so with the feature off the library is never loaded. The
        // result is cached either way, so a failed load isn't retried in this process.
        FeatureFlags.wii() && runCatching { System.loadLibrary("pk_wii") }
            .onFailure { Log.w("garromex/wii", "libpk_wii didn't load", it) }
            .isSuccess
    }

    /**
     * The externals need pk_wii loaded. probeDisc checks available first; these calls don't.
     */
    @JvmStatic
    external fun init(userDir: String, sysDir: String, debugLog: Boolean): Boolean

    /** One file out of a disc image, at most [maxBytes] of it, or null. */
    @JvmStatic
    external fun readDiscFile(disc: String, file: String, maxBytes: Int): ByteArray?

    /** Bytes out of the running console's memory for the given [ranges], in one call. */
    @JvmStatic
    external fun readMemory(ranges: IntArray): ByteArray?

    /** Boots a disc and runs until [stop]. */
    @JvmStatic
    external fun run(path: String): Int

    @JvmStatic
    external fun setSurface(surface: Surface?)

    /** Percent of native speed. */
    @JvmStatic
    external fun setSpeed(percent: Int)

    @JvmStatic
    external fun setPaused(paused: Boolean)

    @JvmStatic
    external fun stop()

    /** Reads pending audio samples into [out]. */
    @JvmStatic
    external fun audio(out: ShortArray): Int

    /** Frame count since boot. */
    @JvmStatic
    external fun frames(): Long

    /** Writes the running console's state to [path]. */
    @JvmStatic
    external fun saveState(path: String)

    /** Restores a state file over the running console. */
    @JvmStatic
    external fun loadState(path: String)

    /** The core's audio sample rate. */
    @JvmStatic
    external fun sampleRate(): Int

    @JvmStatic
    external fun setButtons(bits: Int)

    /** The pointer position, and whether it's on. */
    @JvmStatic
    external fun setPointer(x: Float, y: Float, on: Boolean)
}
