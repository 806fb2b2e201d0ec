package com.garromex.app.companion.data

/** One NDS release: its game code, the SHA-1 of its ROM and its header revision. */
data class NdsRelease(val code: String, val sha1: String, val revision: Int) {
    companion object {
        // The tree holds no list of NDS release hashes, so, like the other per-build tables it
        // lacks, the list is declared empty.
        val ALL: List<NdsRelease> = emptyList()
    }
}
