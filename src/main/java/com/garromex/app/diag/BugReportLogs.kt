package com.garromex.app.diag

import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import okio.Path

/**
 * The log files a report takes, up to a byte budget. Per session, `diag.log` comes first, then the
 * `app.log` files in order of their numeric suffix.
 */
object BugReportLogs {
    /**
     * @param sessions the session directories to take logs from
     * @return each file's entry name in the bundle, paired with its path
     */
    fun select(sessions: List<Path>, budget: Long = 6291456L): List<Pair<String, Path>> {
        val out = mutableListOf<Pair<String, Path>>()
        var left = budget
        for (dir in sessions) {
            val files = dir.listFiles().filter { it.isFile }
            val parts = sequence {
                yieldAll(files.filter { it.name == "diag.log" })
                yieldAll(files.filter { it.name.startsWith("app.log") }.sortedBy {
                    // Files sort by numeric suffix: app.log counts as 0, app.log.2 as 2; a suffix
                    // that isn't a number also counts as 0.
                    it.name.substringAfter("app.log").removePrefix(".").toIntOrNull() ?: 0
                })
            }
            for (part in parts) {
                val size = part.length
                // Empty files are skipped and use none of the budget.
                if (size <= 0) continue
                // The first file that doesn't fit ends the whole selection; smaller files after
                // it, and later sessions, are never tried.
                if (size > left && out.isNotEmpty()) return out
                // The first file is taken even when it alone exceeds the budget.
                out.add("logs/${dir.name}/${part.name}" to part)
                left -= size
                if (left <= 0L) return out
            }
        }
        return out
    }
    /** Just the entry names of [select]. */
    fun names(sessions: List<Path>, budget: Long = 6291456L): List<String> =
        select(sessions, budget).map { it.first }

    const val DIAG_LOG = "diag.log"
}
