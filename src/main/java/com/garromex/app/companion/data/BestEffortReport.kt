package com.garromex.app.companion.data

/**
 * One best-effort read of a ROM, as queued for the `bestEffortReports` Firestore collection
 * (see BestEffortShareQueue.ENDPOINT) and shown as share fields.
 *
 * @param matchedAs the origin the ROM was read as.
 * @param full whether the match was full (`true`) or partial (`false`).
 * @param off the parts listed under PARTS OFF.
 */
data class BestEffortReport(
    val sha1: String,
    val size: Long,
    val gameCode: String,
    val revision: Int,
    val matchedAs: String,
    val full: Boolean,
    val off: Set<BestEffort.Part>,
) {
    /**
     * The labelled fields shown for this report, in this order: ROM SHA-1, ROM SIZE, GAME CODE,
     * READ AS, MATCH, PARTS OFF, APP VERSION. PARTS OFF is `-` when [off] is empty.
     */
    fun shareFields(appVersion: String): List<Pair<String, String>> =
        listOf(
            "ROM SHA-1" to sha1,
            "ROM SIZE" to "$size B",
            "GAME CODE" to "$gameCode (rev $revision)",
            "READ AS" to matchedAs,
            "MATCH" to if (full) "FULL" else "PARTIAL",
            "PARTS OFF" to off.joinToString(", ") { it.name }.ifEmpty { "-" },
            "APP VERSION" to appVersion,
        )
}
