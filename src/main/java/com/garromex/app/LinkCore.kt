/*
 * Declares the native entry points for linked game cores. The cores are opened from ROM and save
 * paths, driven frame by frame through video, audio and key calls that address a game by index,
 * and then closed.
 */
package com.garromex.app

import java.nio.ByteBuffer

// JNI bindings for the linked cores in the native "garromex" library.

object LinkCore {
    /**
     * Because LinkCore is an object, the library loads once, on first access, before any external
     * call runs.
     */
    init {
        System.loadLibrary("garromex")
    }

    // Open the linked cores from the given ROMs and saves. Returns true on success.
    external fun pkLinkOpen(
        roms: Array<String>,
        saves: Array<String>,
    ): Boolean

    // Video output size of one game.
    external fun pkLinkVideoWidth(game: Int): Int

    /**
     * This is the height counterpart of pkLinkVideoWidth for the same game index.
     */
    external fun pkLinkVideoHeight(game: Int): Int

    // Run one frame of the linked cores.
    external fun pkLinkRunFrame(): Boolean

    // Copy one game's screen into the direct buffer.
    external fun pkLinkCopyVideo(
        game: Int,
        dst: ByteBuffer,
    ): Boolean

    external fun pkLinkSaving(): Boolean

    external fun pkLinkStatus(): String

    /**
     * The caller owns out and passes it in, and the native side returns an Int result.
     */
    external fun pkLinkReadAudio(
        game: Int,
        out: ShortArray,
    ): Int

    external fun pkLinkSetAudioRate(rate: Double)

    external fun pkLinkSampleRate(): Int

    external fun pkLinkSetKeys(
        game: Int,
        mask: Int,
    )

    /**
     * maxFrames is handed to the native close as an Int.
     */
    external fun pkLinkClose(maxFrames: Int)
}
