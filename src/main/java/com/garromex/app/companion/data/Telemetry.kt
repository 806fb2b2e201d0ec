/*
 * Defines shared game constants and the Telemetry snapshot. The constants cover bag pockets, party
 * and move counts, battle input states, battler positions and gender symbols. Telemetry bundles
 * location, party, battle and item data with many optional blocks, and consumers must handle their
 * absent defaults.
 */
package com.garromex.app.companion.data

// Pockets
const val POCKET_ITEMS = 0
/**
 * Pocket numbers are not declared in value order, because MAIL is 6 and BATTLE_ITEMS is 7.
 */
const val POCKET_POKE_BALLS = 1
const val POCKET_TM_HM = 2
const val POCKET_BERRIES = 3
const val POCKET_KEY_ITEMS = 4
const val POCKET_MEDICINE = 5
const val POCKET_BATTLE_ITEMS = 7
const val POCKET_MEGA_STONES = 8
const val POCKET_MAIL = 6

const val PARTY_SIZE = 6

/**
 * These are plain Ints rather than an enum, so any value outside 0 to 6 passes through unchecked.
 */
const val BATTLE_INPUT_NONE = 0
const val BATTLE_INPUT_BUSY = 1
const val BATTLE_INPUT_ACTION_SELECT = 2
const val BATTLE_INPUT_MOVE_SELECT = 3
const val BATTLE_INPUT_BAG_OPEN = 4
const val BATTLE_INPUT_PARTY_OPEN = 5
const val BATTLE_INPUT_TARGET_SELECT = 6

/**
 * Player positions are even and opponent positions odd, with left before right on each side.
 */
const val BATTLE_POS_PLAYER_LEFT = 0
const val BATTLE_POS_OPPONENT_LEFT = 1
const val BATTLE_POS_PLAYER_RIGHT = 2
const val BATTLE_POS_OPPONENT_RIGHT = 3

const val NUM_MOVES = 4

const val GENDER_SYMBOL_UNKNOWN = 0
const val GENDER_SYMBOL_MALE = 1
const val GENDER_SYMBOL_FEMALE = 2
const val GENDER_SYMBOL_NONE = 3

/**
 * Unlike the other NONE constants, which are 0, this one is 0xFF.
 */
const val TYPE_NONE = 0xFF
/**
 * Values 5 and above collapse to 0, so POCKET_MAIL 6 and POCKET_MEGA_STONES 8 both become 0, while
 * POCKET_KEY_ITEMS 4 stays 4.
 */
fun basePocket(pocket: Int): Int = if (pocket >= 5) 0 else pocket  // MEDICINE and later pockets count as ITEMS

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
