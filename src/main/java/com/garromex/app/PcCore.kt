/*
 * Loads the native library once, when the object is first used. It exposes the PC core's native
 * entry points: start and stop, input, frames, audio, save states and running script code. The
 * button constants are bit positions, so a held button is set as 1 shl the constant in the mask
 * given to pcInput. For example, A and START held gives 1 shl 8 or 1 shl 3 = 264.
 */
package com.garromex.app

/** JNI bridge to the native PC core. */
object PcCore {
    init { System.loadLibrary("garromex") }

    /** Sets the held buttons as a mask of the bits below. */
    @JvmStatic external fun pcInput(mask: Int)
    @JvmStatic external fun pcFrame(viewWidth: Int, viewHeight: Int): Int
    @JvmStatic external fun pcPicture(): IntArray?
    @JvmStatic external fun pcMailbox(): ByteArray?
    @JvmStatic external fun pcStateWriting(): Boolean
    @JvmStatic external fun pcSampleRate(): Int
    @JvmStatic external fun pcAudio(buf: ShortArray): Int
    @JvmStatic external fun pcStart(core: String, game: String, systemDir: String, saveDir: String): Boolean
    @JvmStatic external fun pcSetZoom(level: Int)
    @JvmStatic external fun pcStop()
    @JvmStatic external fun pcSaveState(path: String, sidecar: String, sidecarText: String): Boolean
    @JvmStatic external fun pcLoadState(path: String): Boolean
    @JvmStatic external fun pcRuby(code: String): Boolean

    // Button bit positions in the input mask.
    const val A = 8
    const val B = 0
    const val Y = 1
    const val SELECT: Int = 2
    const val START  = 3
    const val LEFT   = 6
    const val RIGHT  = 7
    const val UP     = 4
    const val DOWN   = 5
    const val X      = 9
    const val L      = 10
    const val R      = 11
    const val L2     = 12
    const val R2     = 13
    const val L3     = 14
    const val R3     = 15
}
