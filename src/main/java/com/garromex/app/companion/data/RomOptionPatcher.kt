/*
 * Declares how ROM option bytes are patched in and later removed.
 */
package com.garromex.app.companion.data

/** Applies and removes a patch of ROM option bytes. */
interface RomOptionPatcher {
    fun patch(expectAt: Long, expect: ByteArray, at: Long, value: ByteArray): Boolean

    /** Removes the patch. */
    fun unpatch()
}
