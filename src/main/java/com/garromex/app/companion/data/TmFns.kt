package com.garromex.app.companion.data

/**
 * Addresses of the game functions and variables used to teach a TM or HM.
 */
data class TmFns(
    val specialVarItemId: Long,    // gSpecialVar_ItemId — the item being used
    val itemUseCb: Long,
    val itemUseCbTmhm: Long,
    val showPartyMenuForItemUse: Long,
    val partyMenu: Long,

    /** Offset of the selected slot within the party menu. */
    val partyMenuSlotOff: Int,

    val initPartyMenu: Long,
    val mainCallback2: Long,
    val setMainCallback2: Long,
    val returnToField: Long,
    val cleanupOverworld: Long,
    val fadeScreen: Long,
    val lockControls: Long,
    val unlockControls: Long,
    val codeCrcs: List<Long>,
    val itemUseType: Long = 0L,
    val bagReturn: Long = 0L,
    val overworld: Long = 0L,
    val firstTm: Int = 289,
    val lastHm: Int = 346,
) {
    /** The function addresses that are set, skipping zero ones. */
    val functions get() = listOf(
        itemUseCbTmhm,
        showPartyMenuForItemUse,
        initPartyMenu,
        setMainCallback2,
        returnToField,
        cleanupOverworld,
        fadeScreen,
        lockControls,
        unlockControls,
    ).filter { it != 0L }

    /** Whether the item is a TM or an HM. */
    fun teaches(itemId: Int) = itemId in firstTm..lastHm
}
