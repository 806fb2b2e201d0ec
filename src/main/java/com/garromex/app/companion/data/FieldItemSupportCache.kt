package com.garromex.app.companion.data

/**
 * Caches the detected [FieldItemSupport] for the current game and layout, so
 * detection only reads core memory again when one of its inputs changes.
 */
class FieldItemSupportCache(private val reader: MemoryReader = InProcessReader) {
    @Volatile private var cached: Pair<String, FieldItemSupport?>? = null

    /** Per-fn runtime checks ([fieldItemSupport]) pick the right layout for
     *  the build. Only the game's known candidates are checked, in order, and
     *  every check reads memory through [reader]. */
    fun get(snapshot: SnapshotView, code: String, revision: Int, configured: FieldItemFns?): FieldItemSupport? {
        // Returns before the cache and the fly flag are touched, so both keep their last values.
        if (!snapshot.hasData || snapshot.party.isEmpty()) return null
        val game = snapshot.game
        val candidates = fieldItemsCandidatesForGame(game, code, revision, configured)
        if (candidates.isEmpty()) {
            FlyWithoutMoveGame.active = false   // no candidates for this rom
            return null
        }
        val native = activeNativeConfig
        // Keyed by every input that decides the outcome. The save block pointer
        // and static-block setting are inputs too: they move the reads detection does.
        val key = "$code/$revision/$game/$romGameCode/" +
                candidates.joinToString(",") { "${it.varGet}/${it.items}" } +
                "|${native?.saveBlock1Ptr}/${native?.staticSaveBlocks}"
        // A cached null is returned too, so a game with no matching layout is not probed again
        // until an input in the key changes.
        cached?.let { (k, v) -> if (k == key) return v }
        val found = runCatching {
            candidates.firstNotNullOfOrNull { fns ->
                fieldItemSupport(fns, { off, len -> reader.readCoreMemory(off, len) }, mailboxFor(fns, native, game))
            }
        }.getOrElse {
            FlyWithoutMoveGame.active = false   // detection failed; clear the previous game's value
            return null
        }
        cached = key to found
        FlyWithoutMoveGame.active = found?.canFly == true && found.fns.fly?.withoutMove != null
        return found
    }
}
