package com.garromex.app.companion.data

/**
 * Pointers and field offsets used to read a managed Gen 4 battle: the battle
 * setup, the player and foe battle objects, the per-mon object layout and the
 * battle UI panels.
 */
data class Gen4ManagedBattle(
    val fieldSystemPtr: Long,
    val battleTemplate: Long,
    val managerPtr: Long,
    val offSetup: Int = 0x10,
    val offActive: Int = 0x58,
    val offPlayerObjs: Int = 0x60,
    val offFoeObjs: Int = 0x7C,
    val offFoeCount: Int = 0x94,
    val offParties: Int = 0xD0,
    val objSpecies: Int = 0x0,
    val objRecord: Int = 0x10,
    val objMaxHp: Int = 0x1C,
    val objHp: Int = 0x1E,
    val objItem: Int = 0x20,
    val objLevel: Int = 0x24,
    val objStats: Int = 0x22C,
    val objTypes: Int = 0x236,
    val objStages: Int = 0x240,
    val objMoves: Int = 0x250,
    val objMoveStride: Int = 0x12,
    val objAbility: Int = 0x29A,
    val objSize: Int = 0x2A0,
    val offBattleUi: Int = 0x238,
    val offUiHandler: Int = 0x10,
    val offPanels: Int = 0x234,
    val offPanelFn: Int = 0x57C,
    val offPanelMon: Int = 0x584,
)
