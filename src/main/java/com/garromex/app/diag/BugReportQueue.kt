package com.garromex.app.diag

import com.garromex.app.companion.data.copyTo
import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readLines
import com.garromex.app.companion.data.writeText
import okio.Path

/**
 * A small on-disk queue of bug reports.
 *
 * A report is saved here first, then uploaded. If the upload can't go through, the bundle waits
 * as a file and [flush] retries it later, oldest first. Every successfully uploaded report is
 * recorded in the history file with the code it was given.
 *
 * ### On-disk layout
 *
 * ```
 * queue/report-<stamp>.zip
 * queue/report-<stamp>.meta
 * ```
 *
 * The `.meta` file holds [BugReportMeta.header], then the [BugKind] id and the currently-loaded
 * game, one per line. The caller owns the directory and passes it in.
 */
object BugReportQueue {

    /** At most this many reports are kept on disk at once. */
    const val MAX_QUEUED = 5

    /** What [parseMeta] hands back: everything needed from a queued report beyond its zip. */
    data class QueuedMeta(val header: String, val kind: BugKind, val game: String)
    /** Serialize the queue metadata: the text header, then [BugKind] and game. */
    fun formatMeta(meta: BugReportMeta): String =
        meta.header() + "\n" + meta.kind.id + "\n" + meta.game.replace('\n', ' ').replace('\r', ' ')

    /**
     * Parse a queued `.meta`. Accepts both the header alone and the current
     * header, kind, game format.
     */
    fun parseMeta(lines: List<String>): QueuedMeta? {
        /**
         * A missing or blank first line gives null, and flush then deletes that report instead of
         * uploading it.
         */
        val header = lines.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
        return QueuedMeta(header, BugKind.of(lines.getOrNull(1)), lines.getOrNull(2).orEmpty())
    }

    /**
     * Save a freshly-built report and prune the queue to [MAX_QUEUED].
     */
    fun enqueue(queueDir: Path, zipFile: Path, stamp: String, meta: BugReportMeta) {
        // Any failure while saving or pruning is swallowed, so enqueue never throws to its caller.
        runCatching {
            queueDir.mkdirs()
            val stem = "report-$stamp"
            zipFile.copyTo(queueDir / "$stem.zip")
            (queueDir / "$stem.meta").writeText(formatMeta(meta))
            // Pruning relies on the name order matching the age order. With six zips, the one
            // whose name sorts lowest is deleted along with its meta.
            queueDir.listFiles()
                .filter { it.name.endsWith(".zip") }
                .sortedByDescending { it.name }   // newest first
                .drop(MAX_QUEUED)
                .forEach { z -> z.delete(); metaFor(z).delete() }
        }
    }

    /** How many reports are waiting. */
    fun count(queueDir: Path): Int =
        queueDir.listFiles().count { it.name.endsWith(".zip") }

    /**
     * Try to upload every waiting report, oldest first. On success: record it in [historyFile],
     * fire [onSent], and remove the bundle. On a transient failure: stop and leave everything on
     * disk for the next attempt. On a permanent failure: drop the report instead of retrying it.
     */
    fun flush(
        queueDir: Path,
        historyFile: Path,
        nowMillis: () -> Long,
        upload: (encryptedBodyFile: Path, meta: String) -> BugReportSendResult,
        onSent: (code: String) -> Unit = {},
    ) {
        // Ascending name order is oldest first only while stamps sort as text in time order.
        val zips = queueDir.listFiles().filter { it.name.endsWith(".zip") }.sortedBy { it.name }
        for (zip in zips) {
            val meta = metaFor(zip)
            // A read error is handled like unparsable content and leads to the same deletion.
            val qm = runCatching { parseMeta(meta.readLines()) }.getOrNull()
            if (qm == null) {
                // Unreadable meta: keep the report out of the retry loop.
                zip.delete(); meta.delete(); continue
            }
            // Only the header goes to the server. Kind and game stay local for the history entry.
            when (val res = upload(zip, qm.header)) {
                is BugReportSendResult.Done -> {
                    // The history entry and onSent come before the files are removed, so the
                    // history entry is written before the files are deleted.
                    BugReportHistory.remember(
                        historyFile,
                        BugReportPast(res.code, nowMillis(), qm.kind, qm.game),
                    )
                    onSent(res.code)
                    zip.delete(); meta.delete()
                }
                // Permanent: keeping it would only make every flush resubmit it.
                is BugReportSendResult.Refused -> { zip.delete(); meta.delete() }
                // Transient: oldest first. Newer reports should not overtake older ones.
                is BugReportSendResult.Queued  -> return
            }
        }
    }

    /**
     * For example, report-7.zip maps to report-7.meta in the same directory.
     */
    private fun metaFor(zip: Path): Path =
        (zip.name.removeSuffix(".zip") + ".meta").let { name -> zip.parent?.resolve(name) ?: zip }
}
