package com.garromex.app.companion.data.save

/**
 * The monsters-and-boxes model of an open save, the read-only half.
 */
interface MonSave {
    val game: SaveGameData
    val trainerName: String
    val trainerId: Int
    val secretId: Int
    val partyCount: Int
    val partyMons: List<PartyEntry>
    val boxCount: Int
    val currentBox: Int
    fun boxName(box: Int): String
    fun boxMons(box: Int): List<SaveMon>
    /**
     * Returns null when the reference has no monster to read, so callers must handle absence.
     */
    fun mon(at: MonRef): Pair<SaveMon, Int>?
}
