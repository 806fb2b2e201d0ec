package com.garromex.app.companion.data

/**
 * Addresses, item sets and field ids that the party item logic needs for one loaded firmware.
 */
data class PartyItemFns(
    val getMonData: Long,          // GetMonData address
    val setMonData: Long,          // SetMonData address
    val itemNoEffect: Long?,       // ItemNoEffect wrapper — null = n/a
    val itemEffect: Long,          // ItemEffect wrapper
    val addBagItem: Long,          // AddBagItem address
    val party: Long,               // gPlayerParty
    val partyCount: Long,          // gPlayerPartyCount
    val scratch: Long,             // scratch buffer
    val itemCount: Int,
    val unholdablePockets: Set<Int>,
    val codeCrcs: List<Long>,
    val medicine: Set<Int> = MEDICINE_ITEMS,
    val ppOneMove: Set<Int> = PP_ONE_MOVE_ITEMS,
    val ppBoost: Set<Int> = PP_BOOST_ITEMS,
    val ppAllMoves: Set<Int> = PP_ALL_MOVES_ITEMS,
    val monStride: Int = 100,
    val mail: Set<Int> = MAIL_ITEMS,
    val hpEvItems: Set<Int> = setOf(63),
    val shedinja: Int = 303,
    val patchSites: Set<Long> = emptySet(),
    val monFieldShift: Int = 0,
    val eggField: Int? = null,
    /**
     * Shift 0 gives 64; this id is computed apart from the mail item set.
     */
    val mailField: Int = monFieldShift + 64,
) {
    /** Every wrapper address — non-null, non-zero. */
    val functions: List<Long> get() =
        listOfNotNull(getMonData, setMonData, itemNoEffect, itemEffect, addBagItem).filter { it != 0L }
    /** Medicine plus the single-move and all-moves PP items. */
    val usable: Set<Int> get() = medicine + ppOneMove + ppAllMoves

    // Field ids in a mon struct, offset by monFieldShift.
    val speciesField: Int get() = monFieldShift + 11
    /**
     * With shift 0 this is 12, one past speciesField.
     */
    val heldItemField: Int get() = monFieldShift + 12
    /**
     * Shift 0 gives 13, so a shift of 3 moves it to 16.
     */
    val move1Field: Int get() = monFieldShift + 13
    /**
     * An override replaces the id outright and does not get monFieldShift added; without one,
     * shift 0 gives 45 and shift 2 gives 47.
     */
    fun isEggField(): Int = eggField ?: (monFieldShift + 45)
}
