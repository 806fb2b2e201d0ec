/*
 * Declares the game-side actions the companion can request and whether each one is available. Most
 * actions pair a Boolean query, such as canPc or canHatch, with a method that reports its result
 * through a done callback, so a caller checks the query before invoking the action. The defaults
 * here call done at once, before returning, with a FAILED value or an empty result. use and canUse
 * have no default, so every implementation must supply them. The nullable badge properties default
 * to null.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.BoxChangeResult
import com.garromex.app.companion.data.BoxMoveResult
import com.garromex.app.companion.data.BoxSortResult
import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.HatchResult
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.MoveOrderResult
import com.garromex.app.companion.data.PartySwapResult
import com.garromex.app.companion.data.PartyTarget
import com.garromex.app.companion.data.PartyTargets
import com.garromex.app.companion.data.PcItemResult
import com.garromex.app.companion.data.TradeEvoResult

// Actions the companion can ask the running game to perform. Every default
// reports failure or "not supported", so an implementation only overrides
// what its game can do.
interface ItemUse {
    /**
     * Null by default. The badge properties further down follow the same rule and return null
     * unless an implementation overrides them.
     */
    val partyBadge: String?
        get() = null

    fun useBadge(itemId: Int): String? = null

    fun picksMon(itemId: Int): Boolean = false  // the item needs a party Pokémon picked

    fun picksMove(itemId: Int): Boolean = false

    fun marked(itemId: Int): Boolean = false

    /**
     * Null by default. An implementation can return a value here, and repelSteps below turns a raw
     * value into a step count.
     */
    val repelVar: Int?
        get() = null

    /**
     * Maps a raw value to a step count. The default returns the value unchanged, so 250 stays 250.
     */
    fun repelSteps(v: Int): Int = v

    fun boostsPp(itemId: Int): Boolean = false

    /**
     * Has no default body, so every implementation must report an ItemUseOutcome through done.
     */
    fun use(itemId: Int, done: (ItemUseOutcome) -> Unit)

    fun targets(itemId: Int, give: Boolean, done: (PartyTargets) -> Unit) =
        done(PartyTargets(ItemUseResult.FAILED))

    fun useOn(itemId: Int, target: PartyTarget, moveIndex: Int, done: (ItemUseOutcome) -> Unit) =
        done(ItemUseOutcome(ItemUseResult.FAILED))

    /**
     * Abstract like use, so every implementation states for itself which item ids are usable.
     */
    fun canUse(itemId: Int): Boolean

    fun canGive(itemId: Int): Boolean = false

    fun give(itemId: Int, target: PartyTarget, done: (ItemUseOutcome) -> Unit) =
        done(ItemUseOutcome(ItemUseResult.FAILED))

    fun heldItems(done: (PartyTargets) -> Unit) =
        done(PartyTargets(ItemUseResult.FAILED))

    fun canTake(): Boolean = false

    fun take(target: PartyTarget, done: (ItemUseOutcome) -> Unit) =
        done(ItemUseOutcome(ItemUseResult.FAILED))

    /**
     * Defaults to false. An implementation overrides it to report that box moves apply only to the
     * current box.
     */
    fun boxMovesCurrentOnly(): Boolean = false

    fun canPc(): Boolean = false

    fun openPc(done: (ItemUseOutcome) -> Unit) =
        done(ItemUseOutcome(ItemUseResult.FAILED))

    fun canPcItems(): Boolean = false

    fun depositsPcItem(pocket: Int): Boolean = false

    fun withdrawPcItem(itemId: Int, quantity: Int, stack: Int, done: (PcItemResult) -> Unit) =
        done(PcItemResult.FAILED)

    fun depositPcItem(itemId: Int, quantity: Int, pocket: Int, stack: Int, done: (PcItemResult) -> Unit) =
        done(PcItemResult.FAILED)

    fun canMoveBetweenBoxes(): Boolean = false

    /**
     * Box and party actions take a personality value alongside each slot. The defaults ignore
     * every argument and only report FAILED.
     */
    fun moveBetweenBoxes(from: Int, slot: Int, personality: Long, to: Int,
                         done: (BoxMoveResult) -> Unit) =
        done(BoxMoveResult.FAILED)

    fun canChangeBox(): Boolean = false

    fun changeBox(box: Int, done: (BoxChangeResult) -> Unit) =
        done(BoxChangeResult.FAILED)

    fun canSortBoxes(): Boolean = false

    fun sortBoxes(done: (BoxSortResult) -> Unit) =
        done(BoxSortResult.FAILED)

    fun canSwapBox(): Boolean = false

    fun swapBox(box: Int, slot: Int, boxPersonality: Long, partySlot: Int,
                partyPersonality: Long, done: (BoxSwapResult) -> Unit) =
        done(BoxSwapResult.FAILED)

    fun withdrawFromBox(box: Int, slot: Int, boxPersonality: Long, done: (BoxSwapResult) -> Unit) =
        done(BoxSwapResult.FAILED)

    fun canReorderParty(): Boolean = false

    fun reorderParty(a: Int, b: Int, done: (PartySwapResult) -> Unit) {}

    fun depositToBox(partySlot: Int, partyPersonality: Long, box: Int,
                     done: (BoxSwapResult) -> Unit) =
        done(BoxSwapResult.FAILED)

    fun canTradeEvolve(): Boolean = false

    /**
     * The default passes an empty map to done, so no Pokémon is offered for trade evolution.
     */
    fun tradeEvolveTargets(done: (Map<Long, Int>) -> Unit) =
        done(emptyMap())

    fun tradeEvolve(slot: Int, personality: Long, done: (TradeEvoResult) -> Unit) =
        done(TradeEvoResult.FAILED)

    val evolveBadge: String?
        get() = null

    val relearnBadge: String?
        get() = null

    val actionBadge: String?
        get() = null

    val centerBadge: String?
        get() = null

    /**
     * Null by default. The center actions below each default to FAILED on their own, whatever this
     * returns.
     */
    fun center(): CenterSupport? = null

    fun centerHeal(done: (CenterResult) -> Unit) =
        done(CenterResult.FAILED)

    fun centerNickname(slot: Int, personality: Long, done: (CenterResult) -> Unit) =
        done(CenterResult.FAILED)

    fun centerForget(slot: Int, personality: Long, moveIndex: Int, move: Int,
                     done: (CenterResult) -> Unit) =
        done(CenterResult.FAILED)

    fun centerRelearn(slot: Int, personality: Long, done: (CenterResult) -> Unit) =
        done(CenterResult.FAILED)

    fun canHatch(): Boolean = false

    fun hatch(slot: Int, personality: Long, done: (HatchResult) -> Unit) =
        done(HatchResult.FAILED)

    /**
     * Returns false by default, matching reorderMoves reporting FAILED, so a caller that checks
     * this first never reaches the action.
     */
    fun canReorderMoves(): Boolean = false

    fun reorderMoves(slot: Int, personality: Long, from: Int, to: Int,
                     done: (MoveOrderResult) -> Unit) =
        done(MoveOrderResult.FAILED)
}
