package com.garromex.app.companion.data

/**
 * Which field item actions the running board supports.
 */
class FieldItemSupport(
    val fns: FieldItemFns,
    // Items a party member can be given.
    private val holdable: Set<Int>,
    private val usable: Set<Int> = (fns.party?.usable ?: emptySet()) + fns.repelItems,
    val canFly: Boolean = false,
    val canFlight: Boolean = false,
    val canPc: Boolean = false,
    val mailbox: MailboxLayout? = null,
    val canFlightWater: Boolean = false,
) {
    /**
     * A stable val, so the null checks below smart-cast it for the set lookups.
     */
    private val party = fns.party

    /**
     * Taking needs both party routines and bag actions enabled.
     */
    val canTake: Boolean get() = party != null && fns.bagActions
    /**
     * Repels stay usable without party routines; every other usable item needs them.
     */
    fun canUse(itemId: Int): Boolean =
        itemId in usable && (itemId in fns.repelItems || party != null)
    fun canGive(itemId: Int): Boolean = party != null && itemId in holdable
    // Repels don't pick a party member.
    fun picksMon(itemId: Int): Boolean =
        party != null && itemId in usable && itemId !in fns.repelItems
    fun picksMove(itemId: Int): Boolean = party != null && itemId in party.ppOneMove
    fun boostsPp(itemId: Int): Boolean = party != null && itemId in party.ppBoost
    // Whether `itemId` can be used or given under this support.
    fun marked(itemId: Int): Boolean = canUse(itemId) || canGive(itemId)
}
