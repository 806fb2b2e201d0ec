package com.garromex.app.companion.data

import okio.Path

/**
 * File-backed queue of [BestEffortReport] rows for the `bestEffortReports` Firestore collection.
 * Each line of the queue file is one Firestore REST document body built by [body].
 */
object BestEffortShareQueue {

    private const val COLLECTION = "bestEffortReports"
    private const val PROJECT = "example-project"
    private const val QUEUE_FILE = "best-effort-share-queue.jsonl"

    /** Firestore REST endpoint of the `bestEffortReports` collection. */
    const val ENDPOINT =
        "https://firestore.googleapis.com/v1/projects/$PROJECT/databases/(default)/documents/$COLLECTION"

    /**
     * Builds the Firestore document body for [r], or `null` when any field fails its shape or range
     * check. Field order: `sha1,size,gameCode,revision,matchedAs,full,off,appVersion`. The `values`
     * array of `off` is left out when [BestEffortReport.off] is empty.
     */
    fun body(r: BestEffortReport, appVersion: String): String? {
        // Values go into the JSON body without escaping, so these patterns keep quotes and
        // backslashes out; size caps at 0x4000000 = 67,108,864 bytes (64 MiB).
        val ok = Regex("[0-9a-f]{40}").matches(r.sha1) &&
            Regex("[A-Z0-9]{4}").matches(r.gameCode) &&
            Regex("[A-Z0-9_]{1,40}").matches(r.matchedAs) &&
            Regex("[0-9A-Za-z.\\-]{1,20}").matches(appVersion) &&
            r.size in 1L..0x4000000L && r.revision in 0..255
        if (!ok) return null
        // An empty set gives an empty string here, which drops the `values` key below.
        val offArray = r.off.joinToString(",") { "{\"stringValue\":\"${it.name}\"}" }
        return "{\"fields\":{" +
            "\"sha1\":{\"stringValue\":\"${r.sha1}\"}," +
            "\"size\":{\"integerValue\":\"${r.size}\"}," +
            "\"gameCode\":{\"stringValue\":\"${r.gameCode}\"}," +
            "\"revision\":{\"integerValue\":\"${r.revision}\"}," +
            "\"matchedAs\":{\"stringValue\":\"${r.matchedAs}\"}," +
            "\"full\":{\"booleanValue\":${r.full}}," +
            "\"off\":{\"arrayValue\":{${if (offArray.isEmpty()) "" else "\"values\":[$offArray]"}}}," +
            "\"appVersion\":{\"stringValue\":\"$appVersion\"}" +
            "}}"
    }

    /**
     * Appends the body of [r] as one line to the queue file, adding a missing trailing newline to
     * the existing content first. Returns `false` without writing when [body] rejects the report.
     */
    fun enqueue(
        filesDir: Path,
        r: BestEffortReport,
        appVersion: String,
    ): Boolean {
        val b = body(r, appVersion) ?: return false
        synchronized(fileLock) {
            val f = queueFile(filesDir)
            val prev = if (f.isFile) runCatching { f.readText() }.getOrNull() ?: "" else ""
            // Without the added newline, the new body would be joined onto the last existing row's
            // line.
            val grown = if (prev.isEmpty() || prev.endsWith('\n')) prev + b + "\n" else prev + "\n" + b + "\n"
            f.writeTextAtomically(grown)
        }
        return true
    }

    /**
     * Posts every queued row through [post], which returns `null` when the row went through and a
     * non-null value when it failed. The queue is then rewritten with the failed rows plus any rows
     * enqueued while posting, or deleted when nothing is left.
     */
    fun flush(
        filesDir: Path,
        post: (body: String) -> String?,
    ): Any {
        // Only one flush at a time, so two overlapping flushes can't post the same row twice.
        synchronized(flushLock) {
        val f = queueFile(filesDir)
        val reports: List<String>
        synchronized(fileLock) {
            if (!f.isFile) return Unit
            reports = readQueueLines(f)
            if (reports.isEmpty()) {
                f.delete()
                return Unit
            }
        }
        val failed = ArrayList<String>(reports.size)
        // Posting runs outside fileLock, so enqueue is not blocked while rows are being sent.
        for (b in reports) {
            if (post(b) != null) failed.add(b)
        }
        // Re-read the file: if it still starts with the posted snapshot, keep the failed rows plus
        // the newer tail; otherwise remove only the rows that were posted successfully.
        synchronized(fileLock) {
            val latest = if (f.isFile) readQueueLines(f) else emptyList()
            // enqueue only appends, so if the file still begins with the posted snapshot, rows
            // added meanwhile sit after it and the failed rows stay in front.
            val rest = if (latest.size >= reports.size && latest.subList(0, reports.size) == reports) {
                failed + latest.subList(reports.size, latest.size)
            } else {
                // Otherwise each posted row removes one matching line, so duplicates survive as
                // often as they were not posted: reports [A,A,B] with failed [A] posts [A,B] and
                // removes one A and one B.
                val posted = reports.toMutableList()
                for (b in failed.toMutableList()) posted.remove(b)
                val remaining = latest.toMutableList()
                for (b in posted) remaining.remove(b)
                remaining
            }
            if (rest.isEmpty()) {
                f.delete()
            } else {
                f.writeTextAtomically(rest.joinToString("") { "$it\n" })
            }
        }
        }
        return Unit
    }

    /** [flushLock] serializes whole flushes; [fileLock] guards every read and write of the queue file. */
    private val flushLock = Object()
    private val fileLock = Object()

    /**
     * Blank lines are dropped, so the trailing newline after the last row never yields an empty
     * row.
     */
    private fun readQueueLines(f: Path): List<String> =
        (runCatching { f.readText() }.getOrNull() ?: "").lineSequence().filter { it.isNotBlank() }.toList()

    fun queueFile(filesDir: Path): Path = filesDir / QUEUE_FILE

    fun hasQueued(filesDir: Path): Boolean = synchronized(fileLock) { queueFile(filesDir).isFile }
}
