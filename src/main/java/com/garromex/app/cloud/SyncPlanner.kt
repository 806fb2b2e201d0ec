package com.garromex.app.cloud

import java.text.Normalizer
import java.util.Locale

/**
 * Decides one game's next sync step from the local save facts, the remembered baseline
 * and the cloud head, compared by SHA-1 and revision.
 */
object SyncPlanner {

    /** Which side's save is further along. */
    enum class Side { LOCAL, CLOUD }

    /** The next sync step for one game. */
    enum class Action { NOTHING, UPLOAD, DOWNLOAD, ADOPT, CONFLICT, FIRST_CONFLICT, ASK_ROLLBACK, WAIT, EMPTY, UNREADABLE }

    /**
     * Decide the next step for one game. A null [local] is treated as blank. While [gameOpen],
     * steps that would replace the local file become [Action.WAIT]. [olderSha1s] are local
     * SHA-1s already known to be older states.
     */
    fun plan(
        local: SaveFacts?,
        base: Baseline?,
        head: CloudHead?,
        gameOpen: Boolean = false,
        olderSha1s: Set<String> = emptySet(),
    ): Action {
        // An open game owns the local file, so taking the cloud save waits for it.
        val noAdopt = if (gameOpen) Action.WAIT else Action.DOWNLOAD
        // With no usable local save there is nothing to lose, so the cloud head is taken. EMPTY
        // only results when neither side has a save.
        if (local == null || local.blank) {
            return if (head == null) Action.EMPTY else noAdopt
        }

        if (head == null) {
            // With no cloud copy, an unreadable local save is reported instead of being uploaded.
            return if (local.unreadable) Action.UNREADABLE else Action.UPLOAD
        }

        // Local already holds the head's bytes; adopt the head unless the baseline already agrees.
        if (local.sha1 == head.sha1) {
            // ADOPT records the head as the new baseline without moving any bytes.
            val agreed = base != null && base.rev == head.rev && base.sha1 == head.sha1
            return if (agreed) Action.NOTHING else Action.ADOPT
        }
        // An unreadable local save that differs from the head is replaced by the cloud copy.
        if (local.unreadable) return noAdopt

        // Without a baseline there is no way to tell which side changed.
        if (base == null) return Action.FIRST_CONFLICT

        // Local change is judged by SHA-1, while cloud movement is judged by revision.
        val localChanged = local.sha1 != base.sha1
        val cloudMoved = head.rev != base.rev

        return when {
            !localChanged && !cloudMoved -> Action.NOTHING
            localChanged && !cloudMoved ->
                if (looksOlder(local, head, olderSha1s)) Action.ASK_ROLLBACK else Action.UPLOAD
            // Both sides changed since the baseline.
            localChanged -> Action.CONFLICT
            else -> noAdopt
        }
    }

    /**
     * True when the local save is one of [olderSha1s], or when both saves belong to the same
     * trainer and the local save counter is below the cloud's.
     */
    fun looksOlder(local: SaveFacts, head: CloudHead, olderSha1s: Set<String>): Boolean {
        if (local.sha1 in olderSha1s) return true
        val mine = local.summary ?: return false
        val theirs = head.summary ?: return false
        val localCounter = mine.saveCounter
        val cloudCounter = theirs.saveCounter
        // A null trainer ID or a null counter on either side means the local save is not judged
        // older.
        return mine.trainerId != null && mine.trainerId == theirs.trainerId &&
            mine.trainer == theirs.trainer &&
            localCounter != null && cloudCounter != null && localCounter < cloudCounter
    }

    /**
     * Which side is further along: by play time when both differ, otherwise by save counter
     * for the same trainer. Null when undecidable.
     */
    fun furtherSide(local: SaveSummary?, cloud: SaveSummary?): Side? {
        if (local != null && cloud != null) {
            val localMinutes = local.playMinutes
            val cloudMinutes = cloud.playMinutes
            // Play time decides first. Equal or missing times fall through to the save counter.
            if (localMinutes != null && cloudMinutes != null && localMinutes != cloudMinutes) {
                return if (localMinutes > cloudMinutes) Side.LOCAL else Side.CLOUD
            }
            val sameTrainer = local.trainerId != null && local.trainerId == cloud.trainerId
            val localCounter = local.saveCounter
            val cloudCounter = cloud.saveCounter
            if (sameTrainer && localCounter != null && cloudCounter != null && localCounter != cloudCounter) {
                return if (localCounter > cloudCounter) Side.LOCAL else Side.CLOUD
            }
        }
        return null
    }

    /**
     * A title reduced to its family: lowercased, accents stripped, bracketed parts and
     * version numbers removed, and everything else collapsed to single spaces.
     */
    fun titleFamily(title: String): String {
        // NFD splits accented letters into a base letter and a combining mark, so the next step
        // turns "é" into "e".
        val normalized = Normalizer.normalize(title.lowercase(), Normalizer.Form.NFD)
        val noMarks = Regex("\\p{M}+").replace(normalized, "")
        val noBrackets = Regex("[(\\[][^)\\]]*[)\\]]").replace(noMarks, " ")
        // For example, "Ruby v1.2 (U)" reduces to "ruby".
        val noVersionTags = Regex("\\b(v|ver|version|rev|beta|alpha)\\s*\\.?\\s*[0-9][0-9a-z.]*\\b")
            .replace(noBrackets, " ")
        // Only dotted numbers are removed, so a bare "2" in a title survives.
        val noVersionNumbers = Regex("\\b[0-9]+(\\.[0-9]+)+[a-z]?\\b").replace(noVersionTags, " ")
        return Regex("[^a-z0-9]+").replace(noVersionNumbers, " ").trim()
    }
}
