package com.garromex.app.companion.data

/**
 * Addresses and layout parameters used to decode one game's data tables.
 */
data class GuideTables(
    val trainers: Long,
    val learnsets: Long,
    val wildHeaders: Long,
    val sb1FlagsOff: Long = 0xEE0,
    val sb1VarsOff: Long = 0x1000,
    /** Size in bytes of the flag area. */
    val flagBytes: Int = 288,
    /** Number of save vars. */
    val varCount: Int = 0x100,
    val probeTrainer: Int = 414,
    val probeName: String = "BROCK",
    /** Which guide these tables belong to. */
    val guide: GuideId = GuideId.FIRERED,
    /** Bytes per trainer record. */
    val trainerStride: Int = 0x28,
    /** Offset of the trainer name within a record. */
    val trainerNameOff: Int = 0x04,
    /** Length of the trainer name field. */
    val trainerNameLen: Int = 12,
    /** Names kept behind a pointer, not inline. Inline when false. */
    val trainerNamePtr: Boolean = false,
    /** Offset of the party size within a record. */
    val trainerSizeOff: Int = 0x20,
    /** Offset of the party within a record. */
    val trainerPartyOff: Int = 0x24,
    /** Layout of each party member. */
    val trainerMon: TrainerMonLayout? = null,
    /** Alternative party-member strides. */
    val trainerMonStrides: List<Int>? = null,
    /** Bytes from party start to the first species. */
    val trainerMonHeader: Int = 0,
    val trainerItemMovesOff: Int = 0x08,
    val trainerUnreadFlags: Int = 0,
    /** How many of the wild header's encounter sets to read. */
    val wildSets: Int = 1,
    /** Which encounter set to read. */
    val wildSet: Int = 0,
    /** Number of land encounter slots. */
    val landSlots: Int = 12,
    /** Learnsets use the CFRU format. */
    val learnsetCfru: Boolean = false,
    /** Whether learnset entries are stored as pairs. */
    val learnsetPairs: Boolean = false,
    /** Bytes per learnset entry. */
    val learnsetStride: Int = 4,
    val altTrainers: List<Long> = emptyList(),
    val wildLayout: WildLayout? = null,
    val flagBanks: List<SaveBank> = emptyList(),
    val varBanks: List<SaveBank> = emptyList(),
    /** Address of the map group table. */
    val mapGroups: Long = 0L,
    val mapGroupsXor: Long = 0L,
    val mapSecWide: Boolean = false,
    val altMapSecGroups: IntRange? = null,
    /** Offset of an alternate (hard-mode) party; -1 when absent. */
    val trainerHardPartyOff: Int = -1,
    /** Vars that select an area's encounter set. */
    val wildSetVars: Map<Int, Int> = emptyMap(),
    val nightWild: NightWild? = null,
    val timeOfDayWild: TimeOfDayWild? = null,
    val trainerIdVar: Boolean = false,
    val extraWildHeaders: List<Long> = emptyList(), val partyFlagsOff: Int = -1, val trainerClassOff: Int = -1, val trainerPicOff: Int = -1, val trainerMonItemOff: Int = -1, val trainerMonLevelOff: Int = -1, val splitPartyFlags: Boolean = false, val expandedSpecies: Boolean = false, val extraSpecies: Int = 0, val skipMapGroups: IntRange? = null, val romLength: Int = 0,
)
