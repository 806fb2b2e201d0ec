package com.garromex.app.companion.data

/** One telemetry snapshot. */
data class Telemetry(
    val frameCounter: Long,
    val inBattle: Boolean,
    val isDoubleBattle: Boolean,
    // location
    val mapGroup: Int,
    val mapNum: Int,
    val regionMapSectionId: Int,
    val x: Int,
    val y: Int,
    val facingDirection: Int,
    // party + battle mons
    val partyCount: Int,
    val party: List<Mon>,
    val battleMons: List<BattleMon>,
    // items
    val itemCount: Int,
    val items: List<Item>,
    val icons: IconTables = IconTables(),
    val battleActiveBattler: Int = 0,
    val battleInputState: Int = 0,
    // optional blocks; null when not reported
    val pokedex: PokedexState? = null,
    val progress: SaveProgress? = null,
    val missions: MissionLog? = null,
    val guideTables: GuideTables? = null,
    val enemyParty: List<Mon> = emptyList(),
    val battleFoes: List<Mon> = emptyList(),
    val isTrainerBattle: Boolean? = null,
    // -1 when unset
    val enemyActive: Int = -1,
    val enemyNext: Int = -1,
    val battlerPartySlots: List<Int> = emptyList(),
    val enemyPartySlots: List<Int> = emptyList(),
    val money: Long? = null,
    val mapWidth: Int = 0,
    val mapHeight: Int = 0,
    val mapType: Int = -1,
    val playerGender: Int = -1,
    val mapSecName: String? = null,
    val trainerCard: TrainerCardInfo? = null,
    val trainerGlance: TrainerGlance? = null,
    val repelSteps: Int? = null,
    val regionMapTile: Pair<Int, Int>? = null,
    val townsVisited: Long? = null,
    val pokegearState: Int? = null,
    // PC storage
    val pcBoxes: PcBoxes? = null,
    val pcItems: List<Item>? = null,
    val boxSpecies: List<List<Int>>? = null,
    val moveLearning: MoveLearningPrompt? = null,
    val catchRead: CatchRead? = null,
    val pmd: PmdState? = null,
)
