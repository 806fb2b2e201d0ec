package com.garromex.app.companion.data

/** Per-build memory layout of an Explorers-engine game: global addresses plus the struct
 *  offsets the readers need. */
internal data class PmdExplorersLayout(
    val dungeonPtr: Long,
    val teamTablePtr: Long,
    val bagItemsPtr: Long,
    val money: Long,
    val moneyStored: Long,
    val playSeconds: Long,
    val teamName: Long,
    val missionsPtr: Long = 0L,

    /** Offset into the team table where the roster starts. */
    val rosterOff: Int,
    /** Offset of the level field in a roster member. */
    val memberLevel: Int,

    /** Offsets into the dungeon record. */
    val dId: Int,
    val dTilePtrs: Int,
    val dActive: Int,

    /** Offsets into a monster struct. */
    val monIndex: Int,
    val monIndexWide: Boolean,
    val monIq: Int,
    val monHp: Int,
    val monMaxHp: Int,
    val monHpBoost: Int,
    val monExp: Int,
    val monHeld: Int,
    val monMoves: Int,
    val monBelly: Int,
    val monBellyMax: Int
) {
    /**
     * These values are constants rather than fields, so every Explorers layout shares them and a
     * build cannot override them.
     */
    companion object {
        const val TEAM_MEMBER_SIZE = 0x68

        const val ENTITY_INFO = 0xB4

        /**
         * The info field at 0xB4 leaves the last 4 bytes of each 0xB8-byte entity.
         */
        const val ENTITY_SIZE = 0xB8

        /**
         * This holds 50 bag slots, against 20 in PmdRed's INVENTORY_SIZE.
         */
        const val BAG_SIZE = 50
    }
}
