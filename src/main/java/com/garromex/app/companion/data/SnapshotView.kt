package com.garromex.app.companion.data

/** Parsed snapshot. */
data class SnapshotView(
    val connected: Boolean,
    val error: String? = null,
    val unsupported: Boolean = false,
    val blocked: BlockedGame? = null,
    val bestEffort: BestEffortView? = null,
    val gamePicker: GamePickerView? = null,
    val kit: KitView? = null,

    /** Mirror frame counter. */
    val frameCounter: Long = 0L,
    val inBattle: Boolean = false,
    val isDoubleBattle: Boolean = false,
    val facingDirection: String = "",
    /** Tile position within the current map (0,0 when absent). */
    val x: Int = 0,
    val y: Int = 0,
    val location: LocationView = LocationView("", null, 0, 0, 0, 0),
    val regionMapSectionId: Int = 0,
    val party: List<MonView> = emptyList(),
    val pcBoxes: BoxesView? = null,
    val boxSpecies: List<List<Int>>? = null,
    val battlePlayer: List<MonView> = emptyList(),
    val battleOpponent: List<MonView> = emptyList(),
    val items: List<ItemView> = emptyList(),
    /** PC item storage; null when absent, empty when present but empty. */
    val pcItems: List<ItemView>? = null,
    val battleActiveBattler: Int = 0,
    val battleInputState: Int = 0,
    val game: GameKind? = null,
    val textCode: String = "",
    /** ROM language code; 'E' by default. */
    val textLanguage: Char = 'E',
    val pokedex: PokedexState? = null,
    val mapGroup: Int = 0,
    val mapNum: Int = 0,
    val progress: SaveProgress? = null,
    val missions: MissionLog? = null,
    val repelSteps: Int? = null,
    /** Region-map tile as (col, row). */
    val regionMapTile: Pair<Int, Int>? = null,
    val townsVisited: Long? = null,
    val guideTables: GuideTables? = null,
    val enemyParty: List<MonView> = emptyList(),
    /** Active enemy battler index; -1 when unknown. */
    val enemyActive: Int = -1,
    val isTrainerBattle: Boolean? = null,
    val catchRead: CatchRead? = null,
    val enemyBattlers: List<Int> = emptyList(),
    val playerBattlers: List<Int> = emptyList(),
    val focusPlayer: List<MonView> = emptyList(),
    val focusEnemyActive: Int = -1,
    val focusEnemyNext: Int = -1,
    val enemyNext: Int = -1,
    val money: Long? = null,
    val mapWidth: Int = 0,
    val mapHeight: Int = 0,
    val mapType: Int = -1,
    val playerGender: Int = -1,
    val trainerCard: TrainerCardInfo? = null,
    val trainer: TrainerGlance? = null,
    val moveLearning: MoveLearningPrompt? = null,
    val pmd: PmdState? = null,
    val cachedTabs: Set<String>? = null,
)

/** Whether the snapshot holds a read game: connected, without error, with a known game. */
val SnapshotView.hasData: Boolean
    get() = connected && error == null && game != null
