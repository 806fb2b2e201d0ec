package com.garromex.app.companion.data

/**
 * Per-revision addresses the bag tab works with: the var getter/setter, the
 * two bag helpers and the field-controls-locked check, plus the item table
 * layout.
 */
data class FieldItemFns(
    val varGet: Long,
    val varSet: Long,
    val checkBagHasItem: Long,
    val removeBagItem: Long,
    val fieldControlsLocked: Long,
    val repelVar: Int,
    val items: Long,
    val codeCrcs: List<Long>,
    val party: PartyItemFns? = null,
    val itemNameLen: Int = 14,
    val fly: FlyFns? = null,
    val flight: FlightFns? = null,
    val classicFly: Boolean = true,
    val paramOff: Int? = null,
    // Vars to zero when a repel runs out.
    val repelClearVars: List<Int> = emptyList(),
    val lastRepelVar: Int = 0,
    val pc: PcFns? = null,
    // When false, items can't be taken from the bag.
    val bagActions: Boolean = true,
    // Whether the daycare counter is stored as a u32.
    val daycareCounterU32: Boolean = false,
    val repelItems: Set<Int> = REPEL_ITEMS,
    val repelLureBit: Int = 0,
    val itemFieldUseOffset: Int? = null,
    val itemPackedPocketOff: Int? = null,
) {
    // With the lure bit set there are no repel steps; otherwise the bits below
    // it (or the low 16 bits when there is no lure bit) hold the count.
    fun repelSteps(v: Int): Int =
        if (repelLureBit != 0 && v and repelLureBit != 0) 0
        else v and ((if (repelLureBit != 0) repelLureBit - 1 else 0xFFFF))

    // The routine addresses that are set.
    val functions: List<Long>
        get() = listOf(varGet, varSet, checkBagHasItem, removeBagItem, fieldControlsLocked)
            .filter { it != 0L }

    /**
     * Each item table entry is the name plus 30 bytes, so the default 14-byte name gives 44-byte
     * entries.
     */
    val itemSize: Int get() = itemNameLen + 30

    /**
     * Without an explicit offset this sits 5 bytes past the name, offset 19 with the default name
     * length.
     */
    val itemParamOff: Int get() = paramOff ?: (itemNameLen + 5)
    val itemImportanceOff: Int get() = itemNameLen + 10
    /**
     * Pocket sits 12 bytes past the name (26 by default), so all these offsets shift together with
     * itemNameLen.
     */
    val itemPocketOff: Int get() = itemNameLen + 12
    // Defaults to pocket + 2.
    val itemFieldUseOff: Int get() = itemFieldUseOffset ?: (itemNameLen + 14)
}

/**
 * fieldItemSupport compares a table's repelItems with this set to tell the default repels from a
 * hack's own.
 */
val REPEL_ITEMS = setOf(0x56, 0x53, 0x54)
val SOULGOLD_REPEL_ITEMS = setOf(114, 115, 116)

val MEDICINE_ITEMS = setOf(
    13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
    29, 30, 31, 32, 33, 38, 44, 63, 64, 65, 66, 67, 70,
    133, 134, 135, 136, 137, 139, 141, 142,
)
val PP_ONE_MOVE_ITEMS = setOf(0x22, 0x23, 0x8A, 0x45, 0x47)
val PP_BOOST_ITEMS = setOf(0x45, 0x47)
val PP_ALL_MOVES_ITEMS = setOf(0x24, 0x25)
val MAIL_ITEMS = (121..132).toSet()
