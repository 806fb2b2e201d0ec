package com.garromex.app.companion.kits

data class KitGame(
    val title: String,
    val gameVersion: String?,
    val engine: KitEngine,
    val code: String?,
    val sha1s: Set<String>,
    val crc32s: Set<String>,
    val sizes: Set<Long>,
    val revision: Int? = null,
) {
    /**
     * Whether a dump fits this game. Size, code and revision are only
     * checked where this game names them (and, for the revision, where
     * the dump has one); then either hash must match.
     */
    fun matches(sha1: String?, crc32: String?, size: Long, code: String?, revision: Int? = null): Boolean {
        if (sizes.isNotEmpty() && size !in sizes) return false
        // A dump without a code fails whenever this game names one.
        if (this.code != null && code != this.code) return false
        if (this.revision != null && revision != null && this.revision != revision) return false
        // Input hashes are lowercased, so both sets must hold lowercase hex; a null hash never
        // matches.
        return sha1?.lowercase() in sha1s || crc32?.lowercase() in crc32s
    }
}
