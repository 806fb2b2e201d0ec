/*
 * Holds a save's trainer and progress fields, all nullable, and converts them to and from a
 * string-keyed map; toMap skips null fields, and of gives null for any key that is missing or of
 * the wrong type.
 */
package com.garromex.app.cloud

/** What a save says about its trainer and progress. */
data class SaveSummary(
    val trainer: String? = null,
    val trainerId: Long? = null,
    val playMinutes: Int? = null,
    val badges: Int? = null,
    val dexSeen: Int? = null,
    val dexCaught: Int? = null,
    /** The save's own save counter. */
    val saveCounter: Long? = null,
) {
    fun toMap(): Map<String, Any> = buildMap {
        // Names longer than 16 characters are stored as their first 16.
        trainer?.let { put("trainer", it.take(16)) }
        trainerId?.let { put("trainerId", it) }
        playMinutes?.let { put("playMinutes", it) }
        badges?.let { put("badges", it) }
        dexSeen?.let { put("dexSeen", it) }
        dexCaught?.let { put("dexCaught", it) }
        saveCounter?.let { put("saveCounter", it) }
    }

    /**
     * True only when every field is null, since toMap omits each null field.
     */
    val empty get() = toMap().isEmpty()

    companion object {
        // A null map yields a null summary; any Number type is accepted, so an Int under trainerId
        // still reads as a Long.
        fun of(m: Map<String, Any?>?) = m?.let {
            SaveSummary(
                trainer = it["trainer"] as? String,
                trainerId = (it["trainerId"] as? Number)?.toLong(),
                playMinutes = (it["playMinutes"] as? Number)?.toInt(),
                badges = (it["badges"] as? Number)?.toInt(),
                dexSeen = (it["dexSeen"] as? Number)?.toInt(),
                dexCaught = (it["dexCaught"] as? Number)?.toInt(),
                saveCounter = (it["saveCounter"] as? Number)?.toLong(),
            )
        }
    }
}
