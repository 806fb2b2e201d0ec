package com.garromex.app.companion.kits

object GameKitRegistry {
    @Volatile var active: GameKit? = null
    /**
     * While false, mayMatch returns false and forRom and forFile return null, whatever kits holds.
     */
    @Volatile var enabled = false
    @Volatile var romCrc: String? = null
    /**
     * Read once per builds() call, so swap in a whole new list rather than editing one.
     */
    @Volatile var kits: List<GameKit> = emptyList()

    /** Pre-filter from size + gamecode alone (no hash): true if [kits] holds a matchable build
     *  whose size+code could be this ROM. Always false while disabled. */
    fun mayMatch(size: Long, code: String?): Boolean =
        enabled && builds().any {
            (it.game.sizes.isEmpty() || size in it.game.sizes) && (it.game.code == null || code == it.game.code)
        }

    /**
     * Flattens each kit into itself (only when it declares a hash) plus its builds, one level
     * deep. It is recomputed on every call, so matching always sees the current kits.
     */
    private fun builds(): List<GameKit> = kits.flatMap { it.matchable() }

    /** Resolve the ROM to a kit; official kits first, then the highest version. */
    fun forRom(
        sha1: String?, crc32: String?, size: Long, code: String?, revision: Int? = null,
    ): GameKit? =
        if (!enabled) null else builds()
            .filter { it.game.matches(sha1, crc32, size, code, revision) }
            .sortedWith(
                compareByDescending<GameKit> { it.official }.thenByDescending { it.info.version }
            )
            .firstOrNull()

    /** Match a local file by its size and sha1 or crc32. [forRom]'s file twin. Null when disabled
     *  or no kit matches. */
    fun forFile(sha1: String?, crc32: String?, size: Long): GameKit? =
        if (!enabled) null else builds().filter {
            (it.game.sizes.isEmpty() || size in it.game.sizes) && ((sha1?.lowercase() in it.game.sha1s) || (crc32?.lowercase() in it.game.crc32s))
        }.sortedWith(
            compareByDescending<GameKit> { it.official }.thenByDescending { it.info.version }
        ).firstOrNull()
}
