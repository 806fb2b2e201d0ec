package com.garromex.app.cloud

import com.garromex.app.companion.AchievementsState

/**
 * A trimmed snapshot of a game's achievements. Build it through [of], which
 * caps item counts and scores.
 */
data class RaSnapshot(
    val gameId: Int,
    val title: String,
    val raUser: String?,
    val items: List<CloudAchievement>,
) {
    /**
     * Computed once at construction, so the counts always match items. Twelve items of 10,000
     * points each sum to 120,000, stored as 100,000.
     */
    val counts: RaCounts = run {
        val total = items.size
        val unlocked = items.count { it.unlocked }
        val points = items.sumOf { it.points }.coerceAtMost(MAX_POINTS)
        val pointsUnlocked = items.filter { it.unlocked }.sumOf { it.points }.coerceAtMost(MAX_POINTS)
        RaCounts(total, unlocked, points, pointsUnlocked)
    }

    /** Game id, user, and each item's id with its unlock bits. */
    val fingerprint: String
        get() = "$gameId:${raUser ?: ""}:" + items.joinToString(",") { "${it.id}.${it.unlockedBits}" }

    fun summaryFields(): Map<String, Any> = buildMap {
        put("gameId", gameId)
        put("title", title.take(120))
        raUser?.let { put("raUser", it.take(40)) }
        putAll(counts.toMap())
    }

    fun itemFields(): List<Map<String, Any>> = items.map {
        buildMap {
            put("i", it.id); put("t", it.title.take(120)); put("d", it.description.take(400))
            put("p", it.points); put("u", it.unlockedBits); put("at", it.unlockedAt)
            it.badge?.let { b -> put("b", b) }
        }
    }

    companion object {
        /** Most achievements kept in one snapshot. */
        const val MAX_ITEMS = 1000
        const val MAX_POINTS = 100_000
        /**
         * The lazy quantifier lets the optional `_lock` group absorb the suffix, so
         * "/Badge/abc_lock.png" yields "abc".
         */
        private val BADGE = Regex("""/Badge/([A-Za-z0-9_]{1,40}?)(?:_lock)?\.png""")

        /** The badge file name without its `_lock` suffix. */
        fun badgeName(url: String?): String? = url?.let { BADGE.find(it)?.groupValues?.get(1) }

        /** Cap an [AchievementsState] into a [RaSnapshot]. Null when there is
         *  no game, no user, no valid game id or no achievements. */
        fun of(state: AchievementsState): RaSnapshot? {
            val game = state.game ?: return null
            val user = state.user
            // Require a user, a valid game id and at least one achievement.
            if (user == null || game.id <= 0 || state.achievements.isEmpty()) return null
            // Duplicates keep their first occurrence, and deduplication runs before the cap, so up
            // to 1000 distinct ids survive.
            val items = state.achievements
                .distinctBy { it.id }
                .take(MAX_ITEMS)
                .map {
                    // A locked item always gets 0 bits and time, and an unlocked one at least 1
                    // bit, so the fingerprint separates them.
                    CloudAchievement(
                        id = it.id,
                        title = it.title,
                        description = it.description,
                        points = it.points.coerceIn(0, 10_000),
                        unlockedBits = if (it.unlocked) it.unlockedBits.coerceIn(1, 3) else 0,
                        unlockedAt = if (it.unlocked) it.unlockedAt.coerceAtLeast(0) else 0,
                        badge = badgeName(it.badgeUrl) ?: badgeName(it.lockedBadgeUrl),
                    )
                }
            // A missing title becomes an empty string rather than failing the snapshot.
            return RaSnapshot(game.id, game.title ?: "", user, items)
        }
    }
}
