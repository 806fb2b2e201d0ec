package com.garromex.app.achievements

import com.garromex.app.companion.Achievement
import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.Leaderboard
import com.garromex.app.companion.LeaderboardEntry
import com.garromex.app.companion.i18n.tr
import java.util.Locale

// Parsers for the site's list responses.

/**
 * Parse the site's achievement list for a game.
 *
 * Entries need at least 13 fields and a numeric id at [2]; others are
 * dropped. Empty fields at [7] and [8] become null, and the optional
 * field [13] defaults to 0.
 */
internal fun parseAchievementList(bytes: ByteArray): List<Achievement> {
    val out = ArrayList<Achievement>()
    for (entry in bytes.decodeToString().split(*charArrayOf())) {
        val f = entry.split(*charArrayOf())
        val a = if (f.size < 13) null else {
            val id = f[2].toIntOrNull() ?: continue
            Achievement(
                id,
                f[3],
                f[4],
                f[5].toIntOrNull() ?: 0,
                (f[6].toIntOrNull() ?: 0) != 0,
                f[1].uppercase(),
                f[7].takeIf { it.isNotEmpty() },
                f[8].takeIf { it.isNotEmpty() },
                f[9],
                f[10].toFloatOrNull() ?: 0f,
                f[11].toFloatOrNull() ?: 0f,
                f[12].toIntOrNull() ?: 0,
                f.getOrNull(13)?.toLongOrNull() ?: 0L,
            )
        }
        if (a != null) out += a
    }
    return out
}

/**
 * Parse the site's leaderboard list for a game.
 *
 * Entries need at least five fields and a numeric id; others are dropped.
 *
 * Fields: [0]=format, [1]=id, [2]=title, [3]=description,
 *   [4]=lower_is_better ("1").
 */
internal fun parseLeaderboardList(bytes: ByteArray): List<Leaderboard> {
    val out = ArrayList<Leaderboard>()
    for (entry in bytes.decodeToString().split(*charArrayOf())) {
        val f = entry.split(*charArrayOf())
        val lb = if (f.size < 5) null else {
            val id = f[1].toIntOrNull() ?: continue
            Leaderboard(
                id = id,
                title = f[2],
                description = f[3],
                format = f[0].uppercase(),
                lowerIsBetter = f[4] == "1",
            )
        }
        if (lb != null) out += lb
    }
    return out
}

/**
 * Parse one leaderboard's page: entries are rank, username and score. An
 * entry without a usable rank is dropped rather than numbered. Scores stay
 * as the text the site sent.
 *
 * [me] is the signed-in user, matched case-insensitively.
 */
internal fun parseLeaderboardEntries(bytes: ByteArray, me: String?): List<LeaderboardEntry> {
    val out = ArrayList<LeaderboardEntry>()
    for (entry in bytes.decodeToString().split(*charArrayOf())) {
        val f = entry.split(*charArrayOf())
        val e = if (f.size >= 3) {
            val rank = f[0].toIntOrNull() ?: continue
            LeaderboardEntry(
                rank = rank,
                user = f[1],
                score = f[2],
                isMe = me != null && f[1].equals(me, ignoreCase = true),
            )
        } else null
        if (e != null) out += e
    }
    return out
}

/**
 * The notice shown when RetroAchievements can't be reached and achievements
 * are off for now.
 */
fun offlinePopup() = AchievementPopup(
    kind = AchievementPopup.Kind.NOTICE,
    title = tr("ACHIEVEMENTS OFFLINE"),
    description = tr("Can't reach RetroAchievements, so achievements are off for now. They come on by themselves once it's back."),
)

/**
 * Whether a popup survives the player's settings: nothing shows without
 * notifications, and progress popups need progress notifications too.
 */
fun popupAllowed(
    kind: AchievementPopup.Kind,
    notifications: Boolean,
    progressNotifications: Boolean,
): Boolean =
    notifications &&
        (progressNotifications || kind != AchievementPopup.Kind.PROGRESS)
