/*
 * Builds the app's MusicRenderHost from four callbacks: a core opener, a cache-preparation step, a
 * thread-priority setter and a logger. The opener takes a process-wide lock, initializes the
 * native render core on the ROM path, and returns a SoundRenderCore that forwards every call to
 * MgbaCore. The lock stays held from a successful open until close, so another thread's open
 * blocks until the current core is closed.
 */
package com.garromex.app

import android.util.Log
import com.garromex.app.companion.data.TelemetryDecodeException
import java.util.concurrent.locks.ReentrantLock
import okio.Path

/**
 * Serialize render-core access across every in-flight renderer: the
 * `pk_render_*` core is a single global, so two live at once would clobber
 * each other's state. Held from open until [SoundRenderCore.close].
 */
private val renderLock = ReentrantLock()

/** The app's render host. */
val androidMusicRenderHost: MusicRenderHost = MusicRenderHost(
    ::openAndroidRenderCore,
    { cache, waiting -> cache.prepareOnAndroid(waiting) },
    {
        // Lowers the priority of whichever thread invokes this callback.
        android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_BACKGROUND
        )
    },
    { msg, err ->
        if (err != null) Log.w("garromex", msg, err) else Log.i("garromex", msg)
    },
)

private fun openAndroidRenderCore(rom: Path): SoundRenderCore {
    renderLock.lock()
    try {
        if (!MgbaCore.pkRenderInit(rom.toString())) error("render core failed to init")
    } catch (e: Throwable) {
        // Init failed, either by returning false or by throwing, and no core object exists to
        // close, so release here or the lock stays held forever.
        renderLock.unlock()
        throw e
    }
    return object : SoundRenderCore {
        override val sampleRate: Int
            get() = MgbaCore.pkRenderSampleRate()

        override fun frame() = MgbaCore.pkRenderRunFrame()

        override fun audio(out: ShortArray) = MgbaCore.pkRenderReadAudio(out)

        override fun parkGba(spin: Long) = MgbaCore.pkRenderPark(spin)

        override fun gbaSong(fn: Long, song: Int, alt: Int) =
            MgbaCore.pkRenderForceSong(fn, song, alt)

        override fun parkGb(spin: Int) = MgbaCore.pkRenderGbPark(spin)

        override fun gbCall(fn: Int, a: Int, c: Int, ret: Int) =
            MgbaCore.pkRenderGbCall(fn, a, c, ret)

        /**
         * A null native read becomes a TelemetryDecodeException carrying the address in hex;
         * address 12288 prints as "0x3000".
         */
        override fun readCoreMemory(addr: Long, size: Int): ByteArray =
            MgbaCore.pkRenderReadBytes(addr, size)
                ?: throw TelemetryDecodeException(
                    "render core read @ 0x${addr.toString(16)} failed"
                )

        override fun close() {
            // Unlocking in finally frees the lock even if deinit throws.
            try {
                MgbaCore.pkRenderDeinit()
            } finally {
                renderLock.unlock()
            }
        }
    }
}
