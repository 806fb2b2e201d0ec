/*
 * Returns the ROM SHA-1 to report for a possible retail Emerald dump, or null when the code and
 * size rule it out.
 */
package com.garromex.app.companion.coop

import com.garromex.app.companion.data.RetailDumps
import java.io.IOException
import okio.Source

internal fun coopRetailSha1(
    code: String?,
    revision: Int,
    size: Long,
    sha1: () -> String?,
    source: () -> Source,
): String? {
    if (!CoopEndpointSession.mayBeRetailEmerald(code, size)) return null
    val detected = sha1()
    if (detected == null || detected in COOP_EMERALD_SHA1S) return detected
    // A dump matching known retail data replaces the detected digest.
    return try {
        RetailDumps.matchStream(code, revision, size, source) ?: detected
    } catch (error: IOException) {
        // A read failure falls back to the detected digest instead of propagating.
        coopLog("couldn't check the Emerald ROM: ${error.message}")
        detected
    }
}
