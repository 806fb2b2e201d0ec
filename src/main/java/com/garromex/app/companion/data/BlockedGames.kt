package com.garromex.app.companion.data

/**
 * Games PokéDaisy doesn't support, matched by exact SHA-1.
 *
 * The access check [forSha1] and [forCrc] are gated on [enforced], which is on
 * by default.
 */
object BlockedGames {

    // ── Ghost Grey ────────────────────────────────────────────────────────────
    val GHOST_GREY = BlockedGame(
        title = "GHOST GREY",
        // Every listed SHA-1/CRC; the block binds to the exact dump.
        sha1s = setOf(
            "20dfaea1d5317cf95fe0b493208edce7d50b865f",
            "74337272566a74625d6dedefe47d2d153eb48ec1",
            "0dafc0116b74406a2df491e26ccb40dd362fb0b7",
        ),
        crc32s = setOf("be0375e2", "dcac3f32", "737a7a12"),
        // Prefilter only: every covered build is 32 MiB. A size match is
        // never a match — only listed hashes block.
        sizes = setOf(32L * 1024 * 1024),
        reason = "Ghost Grey's developer asked for it to be removed from PokéDaisy. If you'd like it supported again, please contact the Ghost Grey developer on their Discord.",
        action = BlockedAction("OPEN DISCORD", "https://chat.example/invite/server-a"),
    )

    // ── Recharged ─────────────────────────────────────────────────────────────
    private const val RECHARGED_REASON =
        "Recharged's developer asked for it to be removed from PokéDaisy. If you'd like it supported again, please contact the Recharged developer on their Discord."
    /**
     * Shared by both Recharged entries, so they open the same action.
     */
    private val RECHARGED_DISCORD = BlockedAction("OPEN DISCORD", "https://chat.example/invite/server-b")

    /**
     * 16 MiB is only a size pre-filter here; only the listed SHA-1s match.
     */
    val RECHARGED_EMERALD = BlockedGame(
        title = "RECHARGED EMERALD", reason = RECHARGED_REASON, action = RECHARGED_DISCORD,
        sha1s = setOf(
            "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f",
            "56c9777215f5be627f7c3099e68985aefc10f2b7",
            "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb",
        ),
        crc32s = setOf("22fa2e36", "7a807544", "ea67c0a9"),
        sizes = setOf(16L * 1024 * 1024),
    )

    val RECHARGED_YELLOW = BlockedGame(
        title = "RECHARGED YELLOW", reason = RECHARGED_REASON, action = RECHARGED_DISCORD,
        sha1s = setOf(
            "be5033598e91d0e80fa93e551406f02a7876d7c2",
            "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8",
            "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1",
            "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e",
        ),
        crc32s = setOf("ceffa1f8", "e79d5999", "1ce28628", "def0f69e"),
        sizes = setOf(16L * 1024 * 1024),
    )

    /**
     * Only games in this list reach the SHA-1 and CRC maps, the size pre-filter and the stamp. If
     * one hash appears under two games, toMap keeps the later game.
     */
    val ALL = listOf(GHOST_GREY, RECHARGED_EMERALD, RECHARGED_YELLOW)

    /** Exact-SHA1 → game, the authoritative dump match. */
    private val bySha1 = ALL.flatMap { g -> g.sha1s.map { it.lowercase() to g } }.toMap()
    /** CRC32 → game. */
    private val byCrc = ALL.flatMap { g -> g.crc32s.map { it.lowercase() to g } }.toMap()

    /** Switch for [forSha1] and [forCrc]. */
    var enforced: Boolean = true

    /** The blocked game for an exact dump, or null (also null while [enforced] is false). */
    fun forSha1(sha1: String?): BlockedGame? =
        if (enforced) listedSha1(sha1) else null

    /** The blocked game for a CRC32, or null (also null while [enforced] is false). */
    fun forCrc(crc: String?): BlockedGame? = if (enforced) crc?.let { byCrc[it.lowercase()] } else null

    /** The listed game for a SHA-1 regardless of [enforced]; [forSha1] is the
     *  enforced check. */
    fun listedSha1(sha1: String?): BlockedGame? = sha1?.let { bySha1[it.lowercase()] }

    /** Size pre-filter: true if any listed game has this size. Not a match —
     *  only a [listedSha1] hash is. */
    fun mayList(size: Long): Boolean = ALL.any { size in it.sizes }

    /** Identity of the listed SHA-1s (hash of the sorted list, in hex),
     *  suffixed "-open" while [enforced] is false. */
    val stamp: String
        get() {
            // Sorting first makes the hash independent of set iteration order and of which game
            // holds a SHA-1. Adding or removing any listed SHA-1 changes it.
            val bundle = ALL.flatMap { it.sha1s }.sorted().hashCode()
            // Enforcement is part of the stamp, so toggling it yields a different identity for the
            // same list.
            val tail = if (enforced) "" else "-open" // listed but not access-blocked
            // toUInt keeps a negative hash from printing with a minus sign, so -1 becomes
            // "ffffffff". The hex is not zero-padded.
            return bundle.toUInt().toString(16) + tail
        }
}
