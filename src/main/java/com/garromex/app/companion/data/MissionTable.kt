package com.garromex.app.companion.data

/**
 * Where the mission records live in one specific game ROM: the record table's address and
 * count, and the flags, vars and save-data offsets the records are checked against.
 */
data class MissionTable(
    /** Address of the mission-record table inside the ROM. */
    val table: Long,
    /** Records in that table. */
    val maxCount: Int,

    /** Which save data layout [readMissionSave] reads for this table. */
    val layout: Int = LAYOUT_UNBOUND,

    // --- Flags: bitfield base, and how many flags it spans. ---
    val flagsAddr: Long = 0,
    val flagsFirst: Int = 0,    // ID of the first flag the base holds
    val flagsCount: Int = 0,

    // --- Vars: array base, first var ID, count. ---
    val varsAddr: Long = 0,
    val varsFirst: Int = 0,
    val varsCount: Int = 0,

    // --- Save-data field offsets (each an offset into a save block). ---
    val lowFlagsOff: Long = 0,
    val lowVarsOff: Long = 0,
    val gameStatsOff: Long = 0,
    val caughtOff: Long = 0,        // species caught bitfield
    val rivalNameOff: Long = 0,     // rival's name in save block 1
    val remainingText: Long = 0,
    val rewardText: Long = 0,
    val storyFn: Long = 0,
    val varGet: Long = 0,
    val flagGet: Long = 0,
    val questBitsOff: Long = 0,     // the quest completion bits
    val subBitsOff: Long = 0,       // the quest sub-goal bits
    // Size of one record, and the offsets of its fields within the record.
    val recordStride: Int = 16,
    val nameOff: Int = 0,
    val textOff: Int = 4,
    val unlockOff: Int = 8,
    val doneOff: Int = 10,

    // --- Further record tables and their counts. Empty when the game has none. ---
    val moreTables: List<Long> = emptyList(),
    val moreCounts: List<Int> = emptyList(),

    // Addresses of category names. Empty when the game has none.
    val categoryNames: List<Long> = emptyList(),
)
