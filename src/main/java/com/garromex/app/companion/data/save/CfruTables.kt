package com.garromex.app.companion.data.save

/**
 * Table addresses and layout values for a loaded CFRU build.
 */
data class CfruTables(
    /** Family name of the build. */
    val family: String,

    val speciesInfo: Long,
    val speciesNames: Long,
    val moveNames: Long,
    val battleMoves: Long,
    val items: Long,
    val abilityNames: Long,
    val learnsets: Long,
    val tmhmLearnsets: Long,
    val evolutions: Long,
    val speciesToNational: Long,
    val tmMoves: Long,
    val expTables: Long,

    val speciesCount: Int,
    val nationalCount: Int,

    /** Regional species table address, 0 if unknown. */
    val regionalSpecies: Long = 0L,
    val regionalCount: Int = 0,

    /** TM move table length. */
    val tms: Int = 120,
    /** Highest move ID that has a name. */
    val lastNamedMove: Int = 2047,
    val regionalByNumber: Int = 0,
    /** Ability name field width. */
    val abilityNameLength: Int = 17,
    // ---- per-build fields given by name in CfruRules.kt.
    val boxFormatPostV130: Long = 0L,
    val boxFormatFr: Long = 0L,
    val boxFormatEs: Long = 0L,
    val initRs: Int = 0,
    val initEmRu: Int = 0,
    val initFl: Int = 0,
    val natureInit: Long = 0L,
    val speciesInit: Long = 0L,
    val obfuscationKey: Long = 0L,
    val encryptionKey: Long = 0L,
    val pcBufferConvert: Long = 0L,
    val jukeboxCycleTable: Long = 0L,
    val jStatusResult: Long = 0L,
    val aegislashWildbyte: Long = 0L,
    val popupStringId: Int = 0,
    val movesLoaded: Int = 0,
)
