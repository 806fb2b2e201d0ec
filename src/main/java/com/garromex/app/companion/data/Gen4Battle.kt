package com.garromex.app.companion.data

/**
 * DS — locates the in-battle data by chasing the FIELD_SYSTEM global to the live
 * BattleSystem. Pure value (no I/O): every offset is a heuristic the caller
 * passes in, so other versions just pass different values.
 */
data class Gen4Battle(
    val fieldSystemPtr: Long,
    val battleTemplate: Long,
    // Pointer-chase hop offsets: FIELD_SYSTEM→child (header), child→appData
    // (PAAD), BattleSystem.battleType (singles/doubles) and .battleCtx.
    val offChild: Int = 0x04,
    val offAppData: Int = 0x1c,
    val offBattleType: Int = 0x2c,
    val offBattleCtx: Int = 0x30,
    // PAAD-relative offsets of the Pokemon blocks (from the PAAD start).
    val offParties: Int = 0x68,
    val offBattleMons: Int = 0x2d40,
    val battleMonSize: Int = 0xc0,   // 192
    // BattleSystem-relative input block offsets used for picking a move.
    val offBattleInput: Int = 0x0,
    val offPanelShown: Int = 0x4d0,  // byte: move panel open (vs command menu)
    // PAAD-relative command/target-reply offsets.
    val offCommand: Int = 0x8,
    val offPartyOrder: Int = 0x312c, // per-side party order
)
