package com.garromex.app.wii

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * The console's `keys.bin`, kept at `user/Wii/keys.bin`.
 */
object WiiKeys {
    /** The whole of `keys.bin`. */
    const val SIZE = 1024

    private const val COMMON_KEY_AT = 0x114
    private const val KEY_SIZE = 16

    /** What the retail Wii's common key hashes to. */
    private const val RETAIL_COMMON_KEY_SHA256 =
        "de38aeab4fe0c36d828a47e6fd315100e7ce234d3b00aa25e6ad6f5ff2824af8"

    fun file(context: Context): File = File(WiiFiles.userDir(context), "Wii/keys.bin")

    /** Present, whole, and recognizably the retail key set. */
    fun present(context: Context): Boolean {
        val f = file(context)
        // The length is checked before readBytes, so a file of the wrong size is never read.
        return f.isFile && f.length() == SIZE.toLong() && check(f.readBytes()) == null
    }

    /**
     * Null if [bytes] is a key set this app accepts, otherwise why not.
     */
    fun check(bytes: ByteArray): Problem? {
        if (bytes.size != SIZE) return Problem.NOT_KEYS_BIN
        // Bytes 0x114 up to 0x124, inside the 1024.
        val common = bytes.copyOfRange(COMMON_KEY_AT, COMMON_KEY_AT + KEY_SIZE)
        val digest = MessageDigest.getInstance("SHA-256").digest(common)
        return if (digest.joinToString("") { "%02x".format(it) } == RETAIL_COMMON_KEY_SHA256) {
            null
        } else {
            Problem.NOT_RETAIL
        }
    }

    /** Installs a key set that has passed [check]. */
    fun install(context: Context, bytes: ByteArray): Problem? {
        // A rejected set never touches the disk.
        check(bytes)?.let { return it }
        val dest = file(context)
        dest.parentFile?.mkdirs()
        // Written beside the destination and renamed, so a copy that's torn
        // off in its middle leaves the previous set in place rather than a
        // half one.
        val staging = File(dest.parentFile, "keys.bin.new")
        staging.writeBytes(bytes)
        if (!staging.renameTo(dest)) {
            // When renaming over the existing file fails, the old set is deleted first. Until the
            // second rename, no keys.bin exists.
            dest.delete()
            // This is the standard library's check, not the one above. A failed rename throws
            // IllegalStateException and leaves keys.bin.new behind.
            check(staging.renameTo(dest)) { "couldn't move keys.bin into place" }
        }
        return null
    }

    fun remove(context: Context) {
        file(context).delete()
    }

    enum class Problem {
        /** Not the size of a `keys.bin`. */
        NOT_KEYS_BIN,

        /** The right size, but the common key isn't the retail one. */
        NOT_RETAIL,
    }
}
