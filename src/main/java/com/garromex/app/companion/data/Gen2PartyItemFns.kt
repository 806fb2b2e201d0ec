package com.garromex.app.companion.data

// Addresses of the party-menu routines and RAM used by party item effects.
data class Gen2PartyItemFns(
    val fadeToMenu: Int = 0x2B29,
    val closeSubmenu: Int = 0x2B3C,
    val clearBgPalettes: Int = 0x31F3,
    val waitBgMap: Int = 0x31F6,
    val setDefaultBgpAndObp: Int = 0x32F9,
    val getSgbLayout: Int = 0x0000,
    val delayFrame: Int = 0x045A,
    val loadPartyMenuGfx: Int = 0x404F,
    val initPartyMenuWithCancel: Int = 0x4405,
    val initPartyMenuGfx: Int = 0x43E0,
    val writePartyMenuTilemap: Int = 0x405F,
    val placePartyMenuText: Int = 0x449A,
    val rareCandyEffect: Int = 0x6F14,
    val evoStoneEffect: Int = 0x6E0F,
    val evosAttacksPointers: Long = Gen2ItemCalls.romOff(0x10, 0x65B1),
    val partyMenuActionText: Long = wramx(0x01, 0xD141),
    val partyMenuCursor: Long = wramx(0x01, 0xD0D8),
    val evosHead: String = "a767c267e167",
    // When set, replaces the default signature list.
    val code: List<Pair<Long, String>>? = null,
) {
    // Byte patterns expected at each address ("??" matches any byte).
    fun signatures(): List<Pair<Long, String>> = code ?: listOf(
        Gen2ItemCalls.romOff(0x03, rareCandyEffect) to "0601cd????da????cd",
        Gen2ItemCalls.romOff(0x03, evoStoneEffect) to "0605cd????da????3e01cd",
        fadeToMenu.toLong() to "afe0d4cd????3e23",
        closeSubmenu.toLong() to "cd????cd????cd",
        clearBgPalettes.toLong() to "cd????3e01e0d40e",
        waitBgMap.toLong() to "3e01e0d40e04cd",
        setDefaultBgpAndObp.toLong() to "f0e6a7200b3ee4e0",
        delayFrame.toLong() to "3e01eab3cf7600",
        Gen2ItemCalls.romOff(0x14, loadPartyMenuGfx) to "cd580e21d14a3e02",
        Gen2ItemCalls.romOff(0x14, initPartyMenuWithCancel) to "afeae3d011??44cd",
        Gen2ItemCalls.romOff(0x14, initPartyMenuGfx) to "21d7dc2aa7c84faf",
        Gen2ItemCalls.romOff(0x14, writePartyMenuTilemap) to "21cccf7ef5cbe6af",
        Gen2ItemCalls.romOff(0x14, placePartyMenuText) to "21b8c5011202cd",
        evosAttacksPointers to evosHead,
    )
}
