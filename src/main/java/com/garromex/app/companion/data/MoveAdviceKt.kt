@file:JvmName("MoveAdviceKt")

package com.garromex.app.companion.data

private const val TYPE_MYSTERY = 9

/** Vanilla item ids of TM01 and HM08. */
const val VANILLA_ITEM_TM01 = 289
const val VANILLA_ITEM_HM08 = 346

/**
 * Volatile so an assignment from one thread is seen by readers on any other without locking.
 */
@Volatile
var ownMoveFacts: OwnMoveFacts? = null

private val PHYSICAL_TYPES = setOf(
    "Normal", "Fighting", "Flying", "Poison", "Ground", "Rock", "Bug", "Ghost", "Steel",
)

/** Games whose physical/special split goes by type. */
private val BY_TYPE = setOf(
    GameKind.YELLOW, GameKind.RED, GameKind.BLUE, GameKind.GREEN_JP,
    GameKind.CRYSTAL, GameKind.CRYSTAL_CLEAR, GameKind.GOLD, GameKind.SILVER,
)

/** Emerald Legacy's move stats. The tree holds no values for them, so this is lateinit and
 *  reading it throws, as for the other absent tables. */
internal lateinit var moveStatsEmeraldLegacy: List<MoveStats>

/** Moves taught by the vanilla HMs. */
val VANILLA_HM_MOVES = setOf(15, 19, 57, 70, 148, 249, 127, 291)

/** True on FireRed without hack moves, or on Emerald without a running hack. */
val movesAreVanilla: Boolean
    get() = (activeGame == GameKind.FIRERED && runningFireRedHack?.moves.isNullOrEmpty()) ||
        (activeGame == GameKind.EMERALD && runningEmeraldHack == null)

/**
 * An Emerald hack's table wins over a FireRed hack's when both are set.
 */
private val hackMoveStats: List<MoveStats>?
    get() = runningEmeraldHack?.moveStats ?: runningFireRedHack?.moveStats

/** Physical/special/status category of [mv] in the active game, or null when
 *  it can't be told. */
fun moveKind(mv: MoveView): MoveKind? = when {
    isN3ds(activeGame) -> ownMoveFacts?.kind?.invoke(mv.id)
    // DS hacks carry their own category tables; stock DS games use the built-in lists.
    activeGame.isDsGame() -> {
        val rplat = renegadePlatinum
        // Category codes 0, 1 and 2 map to physical, special and status; any other value, or a
        // missing table, gives null.
        if (rplat && activeGame == GameKind.PLATINUM) RenegadePlatinum.data?.moveCategories?.get(mv.id)?.let {
            when (it) { 0 -> MoveKind.PHYSICAL; 1 -> MoveKind.SPECIAL; 2 -> MoveKind.STATUS; else -> null }
        } else if ((black2Redux || boundlessBlack2) && activeGame.isBw2()) {
            (if (boundlessBlack2) BoundlessBlack2.data?.tables else Black2Redux.data)
                ?.moveCategories?.get(mv.id)?.let {
                    when (it) { 0 -> MoveKind.PHYSICAL; 1 -> MoveKind.SPECIAL; 2 -> MoveKind.STATUS; else -> null }
                }
        } else if (heartfeltGold && activeGame == GameKind.HEARTGOLD) HeartfeltGold.data?.moveCategories?.get(mv.id)?.let {
            when (it) { 0 -> MoveKind.PHYSICAL; 1 -> MoveKind.SPECIAL; 2 -> MoveKind.STATUS; else -> null }
        } else if (originHeartGold && activeGame == GameKind.HEARTGOLD) OriginHeartGold.data?.moveCategories?.get(mv.id)?.let {
            when (it) { 0 -> MoveKind.PHYSICAL; 1 -> MoveKind.SPECIAL; 2 -> MoveKind.STATUS; else -> null }
        } else if (sacredGold && (activeGame == GameKind.HEARTGOLD || activeGame == GameKind.SOULSILVER)) {
            SacredGold.data?.moveCategories?.get(mv.id)?.let {
                when (it) { 0 -> MoveKind.PHYSICAL; 1 -> MoveKind.SPECIAL; 2 -> MoveKind.STATUS; else -> null }
            }
        } else {
            // Reached with originHeartGold only outside HeartGold, where no table applies; the
            // built-in lists cover only ids 1-559.
            if (originHeartGold) null
            else mv.id.takeIf { it in 1..559 }?.let {
                when {
                    // Status is checked first, so an id in both lists counts as status.
                    it in dsStatusMoves -> MoveKind.STATUS
                    it in dsSpecialMoves -> MoveKind.SPECIAL
                    else -> MoveKind.PHYSICAL
                }
            }
        }
    }
    // A loaded split table wins over the type rule for every non-DS game.
    MoveSplit.categories != null -> MoveSplit.kind(mv.id)
    // Otherwise split by type, where that is known to hold.
    !(movesAreVanilla || hackMoveStats != null || activeGame in BY_TYPE) -> null
    // Zero power is status whatever the type; type names outside the physical set, unknown ones
    // included, count as special.
    mv.power == 0 -> MoveKind.STATUS
    mv.type in PHYSICAL_TYPES -> MoveKind.PHYSICAL
    else -> MoveKind.SPECIAL
}

/** Stats of move [id] in the active game, or null when unknown. */
fun moveStats(id: Int): MoveStats? {
    // DS games never fall through to the hack, randomizer or vanilla tables.
    if (isN3ds(activeGame)) return ownMoveFacts?.stats?.invoke(id)
    if (activeGame.isDsGame()) return DsMoveStats.stats(id)
    // Id 0 always yields null here and below, even when the table has an entry at index 0.
    val hacked = hackMoveStats?.getOrNull(id)?.takeIf { id > 0 }
    if (hacked != null) return hacked
    // Altered moves with no hack table give null rather than vanilla stats.
    if (!movesAreVanilla) return null
    // Randomizer stats take precedence over the vanilla tables.
    runningRandomized?.moveStats?.getOrNull(id)?.takeIf { id > 0 }?.let { return it }
    val t = if (emeraldLegacy) unlessUnassigned { moveStatsEmeraldLegacy } else vanillaMoveStats
    return t?.getOrNull(id)?.takeIf { id > 0 }
}
