package com.garromex.app.companion

import com.garromex.app.companion.data.ExpShare

/** True when both are null, or both hold the same writes (address, expected bytes and
 *  written bytes) in the same order. */
private fun sameWrites(cached: ExpShare.Found?, fresh: ExpShare.Found?): Boolean {
    // Null matches only null.
    if (cached == null || fresh == null) return cached == null && fresh == null
    if (cached.full.size != fresh.full.size) return false
    return cached.full.indices.all { i ->
        val a = cached.full[i]
        val b = fresh.full[i]
        // Byte arrays are compared by content, since array equals checks identity.
        a.addr == b.addr && a.expect.contentEquals(b.expect) && a.value.contentEquals(b.value)
    }
}

private const val GEN2_EXP_SHARE = 57
