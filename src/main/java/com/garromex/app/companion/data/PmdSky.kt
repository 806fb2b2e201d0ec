/*
 * Pairs one ROM hash and game code with a single PmdExplorersLayout instance, so the shared
 * Explorers readers can use this build's addresses.
 */
package com.garromex.app.companion.data

/** Memory map of Pokemon Mystery Dungeon: Explorers of Sky (C2SE). */
internal object PmdSky {
    const val SHA1 = "5fa96ca8d8dd6405d6cd2bad73ed68bc73a9d152"
    /**
     * Four-character game code, in the same form as PmdRed's codes.
     */
    const val GAME_CODE = "C2SE"

    /**
     * The Long fields are global addresses, while the Int fields are offsets from a struct's base;
     * missionsPtr is set explicitly here rather than left at its 0L default.
     */
    internal val LAYOUT = PmdExplorersLayout(
        dungeonPtr = 0x02353538L,
        teamTablePtr = 0x020B0A48L,
        bagItemsPtr = 0x022A3BA8L,
        money = 0x022A4BB8L,
        moneyStored = 0x022A4BC4L,
        playSeconds = 0x022AB694L,
        teamName = 0x022AB918L,
        missionsPtr = 0x020B0A78L,
        rosterOff = 0x936C,
        memberLevel = 0x02,
        dId = 0x748,
        dTilePtrs = 0xD2E4,
        dActive = 0x12B78,
        monIndex = 0x0C,
        monIndexWide = true,
        monIq = 0x0E,
        monHp = 0x10,
        monMaxHp = 0x12,
        monHpBoost = 0x16,
        monExp = 0x20,
        monHeld = 0x62,
        monMoves = 0x124,
        monBelly = 0x146,
        monBellyMax = 0x14A,
    )
}
