/*
 * Describes, per supported Gen 3 game or ROM hack, where save data lives. Each entry gives the two
 * save block sizes, the storage size, and offsets for party, money, coins, flags, vars, Pokédex
 * and national-dex unlock data. It also carries the bag pocket table, the stack limits and markers
 * for layouts that diverge. Hacks either list every value or copy another entry through the
 * secondary constructor. chunkSize turns a section id into its byte count through the CFRU,
 * SoulGold or generic rules, and forGameCode maps a cartridge game code to one of the three retail
 * entries. No entry holds mutable state; every property is a fixed val.
 */
package com.garromex.app.companion.data.save

/* A Gen 3 save layout: block sizes, offsets inside the save blocks and bag pockets. */
enum class Gen3SaveFormat(
    val label: String,
    val saveBlock2Size: Int,
    val saveBlock1Size: Int,
    val storageSize: Int = 0x83D0,
    val partyCountOff: Int,
    val partyOff: Int,
    val moneyOff: Int,
    val encryptionKeyOff: Int,      // -1 if none
    val flagsOff: Int,
    val varsOff: Int,
    val seen1Off: Int,
    val seen2Off: Int,
    val nationalMagicOff: Int,
    val nationalMagic: Int,
    val nationalVar: Int,
    val nationalVarValue: Int,
    val nationalFlag: Int,
    val linkRsFlag: Int,            // -1 if none
    val kanto: Boolean,
    val coinsOff: Int,
    val pockets: List<PocketLayout>,
    val stackMax: Int,
    val retail: Boolean = true,
    val blockLead: Int = 0,
    val dexOwnedSb1Off: Int = -1,
    val dexSeenSb1Off: Int = -1,
    val boxes: Int = 14,
    val cfru: Boolean = false,
    val cfruLite: Boolean = false,
    val soulGold: Boolean = false,
    val signature: Long = 0x08012025L,
) {
    /**
     * Retail baseline with no encryption key, so encryptionKeyOff is -1. It is also the only entry
     * shown whose stackMax is 99 and which is not a copy.
     */
    RUBY_SAPPHIRE("RUBY / SAPPHIRE", 0x890, 0x3AC0, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = -1, flagsOff = 0x1220, varsOff = 0x1340, seen1Off = 0x938, seen2Off = 0x3A8C, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x836, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 20, 20, 16, 64, 46), stackMax = 99),
    
    /**
     * Shares the Ruby/Sapphire party, money and national-dex values. It has larger blocks, a key
     * at 0xAC, shifted flag, var and seen offsets, and 30 slots in each of the first two pockets.
     */
    EMERALD("EMERALD", 0xF2C, 0x3D88, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x1270, varsOff = 0x139C, seen1Off = 0x988, seen2Off = 0x3B24, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 30, 30, 16, 64, 46), stackMax = 99),
    
    /**
     * Kanto layout. Party and money sit much earlier in SaveBlock1, it is the only entry here with
     * a linkRsFlag, and its national-dex constants differ from the Hoenn entries.
     */
    FIRERED_LEAFGREEN("FIRERED / LEAFGREEN", 0xF24, 0x3D68, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, 
        encryptionKeyOff = 0xF20, flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = 0x5F8, seen2Off = 0x3A18, 
        nationalMagicOff = 0x1B, nationalMagic = 0xB9, nationalVar = 0x404E, nationalVarValue = 0x6258, 
        nationalFlag = 0x840, linkRsFlag = 0x844, kanto = true, coinsOff = 0x294, 
        pockets = pockets(0x310, 42, 30, 13, 58, 43), stackMax = 999),
    
    /**
     * Emerald-shaped hack with enlarged blocks, moved flags and vars, and a 120-slot first pocket.
     */
    EMERALD_LEGACY("EMERALD LEGACY", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x13D8, varsOff = 0x1510, seen1Off = 0xAF0, seen2Off = 0x3B34, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x8F6, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 120, 30, 16, 64, 46), stackMax = 99, retail = false),
    
    /**
     * Hack with no seen offsets (both -1). List plus element builds a new list, so the MEDICINE
     * layout at 0x366C is appended after the five layouts from pockets().
     */
    RECHARGED_EMERALD_V2_2_5("RECHARGED EMERALD", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x1344, varsOff = 0x1470, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 60, 50, 32, 64, 46) + PocketLayout(BagPocket.MEDICINE, 0x366C, 50), stackMax = 99, retail = false),
    
    /**
     * Exact copy of V2_2_5 with retail forced to false. Because enum entries initialize in
     * declaration order, any entry passed as like must be declared above its copier.
     */
    RECHARGED_EMERALD_V2_2_8("RECHARGED EMERALD", RECHARGED_EMERALD_V2_2_5),
    
    /**
     * The lead grows from 0 to 4, so both block sizes drop by 4: 0xF80 becomes 3964 and 0x3E00
     * becomes 15868. chunkSize(0) adds the lead back and still returns 3968.
     */
    RECHARGED_EMERALD_REBALANCED("RECHARGED EMERALD REBALANCED", RECHARGED_EMERALD_V2_2_5, blockLead = 4),
    
    /**
     * Hack that sets seen1Off and seen2Off to -1 and gives SaveBlock1 offsets for the owned and
     * seen dex data instead.
     */
    SEAGLASS("SEAGLASS", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x13C0, varsOff = 0x14EC, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 80, 40, 20, 70, 60), stackMax = 999, retail = false, 
        dexOwnedSb1Off = 0x2932, dexSeenSb1Off = 0x28FC),
    
    /**
     * Unlike the other Emerald-based hacks, its key is at 0xB0 and its nationalMagicOff is 0x1E.
     */
    LAZARUS("LAZARUS", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xB0, flagsOff = 0x12E8, varsOff = 0x1414, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1E, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 50, 30, 20, 70, 46), stackMax = 999, retail = false, 
        dexOwnedSb1Off = 0x3329, dexSeenSb1Off = 0x32A8),
    
    /**
     * CFRU layout with 25 boxes and a virtual storage size. It has no national-dex data:
     * nationalMagicOff is -1 and the related values are 0. Its five pockets start near 0x4714, and
     * it is the only CFRU entry shown with its own signature besides GS_CHRONICLES.
     */
    UNBOUND("UNBOUND", 0xF24, 0x6C0C, storageSize = CfruSave.VIRTUAL_STORAGE, 
        cfru = true, dexOwnedSb1Off = 0x38D, dexSeenSb1Off = 0x310,
        boxes = 25, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, coinsOff = 0x294, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, nationalVarValue = 0, 
        nationalFlag = 0, linkRsFlag = -1, encryptionKeyOff = 0xF20, 
        flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        kanto = false, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x4714, 194), PocketLayout(BagPocket.KEY, 0x4E1C, 75), 
            PocketLayout(BagPocket.BALLS, 0x4F48, 50), PocketLayout(BagPocket.TMHM, 0x5010, 128), 
            PocketLayout(BagPocket.BERRIES, 0x5210, 75)
        ), stackMax = 999, retail = false, signature = 0x01121999L),
    
    /**
     * Same values as UNBOUND except for the owned-dex offset, and it keeps the default signature.
     */
    RADICAL_RED("RADICAL RED", 0xF24, 0x6C0C, storageSize = CfruSave.VIRTUAL_STORAGE, 
        cfru = true, dexOwnedSb1Off = 0x3B4, dexSeenSb1Off = 0x310,
        boxes = 25, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, coinsOff = 0x294, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, nationalVarValue = 0, 
        nationalFlag = 0, linkRsFlag = -1, encryptionKeyOff = 0xF20, 
        flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        kanto = false, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x4714, 194), PocketLayout(BagPocket.KEY, 0x4E1C, 75), 
            PocketLayout(BagPocket.BALLS, 0x4F48, 50), PocketLayout(BagPocket.TMHM, 0x5010, 128), 
            PocketLayout(BagPocket.BERRIES, 0x5210, 75)
        ), stackMax = 999, retail = false),
    
    /**
     * Hack with seven explicit pockets, including MEDICINE and BATTLE, packed upward from 0x560.
     */
    DREAMSTONE("DREAMSTONE", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x148C, varsOff = 0x15B8, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x560, 40), PocketLayout(BagPocket.KEY, 0x600, 30), PocketLayout(BagPocket.BALLS, 0x678, 16), 
            PocketLayout(BagPocket.TMHM, 0x6B8, 90), PocketLayout(BagPocket.BERRIES, 0x820, 46), 
            PocketLayout(BagPocket.MEDICINE, 0x8D8, 34), PocketLayout(BagPocket.BATTLE, 0x960, 47)
        ), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x3515, dexSeenSb1Off = 0x3494),
    
    /**
     * Its key at 0x44 differs from every other Emerald-based entry. BATTLE and MEDICINE sit far
     * from the other pockets, near 0x2B28.
     */
    TMT2("TOO MANY TYPES 2", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0x44, flagsOff = 0x14A8, varsOff = 0x15D4, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x896, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x560, 165), PocketLayout(BagPocket.KEY, 0x7F4, 30), PocketLayout(BagPocket.BALLS, 0x86C, 16), 
            PocketLayout(BagPocket.TMHM, 0x8AC, 110), PocketLayout(BagPocket.BERRIES, 0xA64, 46), 
            PocketLayout(BagPocket.BATTLE, 0x2B28, 62), PocketLayout(BagPocket.MEDICINE, 0x2C20, 55)
        ), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x2920, dexSeenSb1Off = 0x289C),
    
    /**
     * Same pocket counts as Emerald but with a 999 stack limit and a different national flag.
     */
    WISHES("WISHES OF TOMORROW", 0xF80, 0x3E00, partyCountOff = 0x234, partyOff = 0x238, moneyOff = 0x490, 
        encryptionKeyOff = 0xAC, flagsOff = 0x1270, varsOff = 0x13A0, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x8B6, linkRsFlag = -1, kanto = false, coinsOff = 0x494, 
        pockets = pockets(0x560, 30, 30, 16, 64, 46), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x361D, dexSeenSb1Off = 0x359C),
    
    /**
     * Party, money and coins are each shifted 4 bytes later than in Emerald. Its first pocket is
     * at 0x564 instead of 0x560.
     */
    HEART_AND_SOUL("HEART AND SOUL", 0xF80, 0x3E00, partyCountOff = 0x238, partyOff = 0x23C, moneyOff = 0x494, 
        encryptionKeyOff = 0xAC, flagsOff = 0x198C, varsOff = 0x1ABC, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x1A, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x894, linkRsFlag = -1, kanto = false, coinsOff = 0x498, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x564, 236), PocketLayout(BagPocket.KEY, 0x914, 60), PocketLayout(BagPocket.BALLS, 0xA04, 39), 
            PocketLayout(BagPocket.TMHM, 0xAA0, 160), PocketLayout(BagPocket.BERRIES, 0xD20, 66), 
            PocketLayout(BagPocket.MEDICINE, 0xE28, 92)
        ), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x3A7F, dexSeenSb1Off = 0x39C0),
    
    /**
     * Marked cfru and cfruLite. The cfru branch of chunkSize runs first, so its 0x4C2C SaveBlock1
     * size never feeds chunkSize. Pockets are listed out of offset order, with TMHM at 0x310.
     */
    GAIA("GAIA", 0xF24, 0x4C2C, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, 
        encryptionKeyOff = 0xF20, flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, 
        nationalVarValue = 0, nationalFlag = 0, linkRsFlag = -1, kanto = false, coinsOff = 0x294, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x4698, 144), PocketLayout(BagPocket.KEY, 0x4538, 60), PocketLayout(BagPocket.BALLS, 0x4628, 28), 
            PocketLayout(BagPocket.TMHM, 0x310, 128), PocketLayout(BagPocket.BERRIES, 0x510, 67)
        ), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x41C3, dexSeenSb1Off = 0x4168, cfru = true, cfruLite = true),
    
    /**
     * Sets soulGold with 15 boxes and its own virtual storage size. Its partyOff of 0x3E00 lies
     * far past the other entries' party offsets. It is the only entry here with MEGA and HELD
     * pockets.
     */
    SOULGOLD("SOULGOLD", 0xF80, 0x4058, storageSize = SoulGoldSave.VIRTUAL_STORAGE, 
        partyCountOff = 0x234, partyOff = 0x3E00, moneyOff = 0x478, 
        encryptionKeyOff = 0xB4, flagsOff = 0x1898, varsOff = 0x1B42, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = 0x22, nationalMagic = 0xDA, nationalVar = 0x4046, nationalVarValue = 0x302, 
        nationalFlag = 0x9C2, linkRsFlag = -1, kanto = false, coinsOff = 0x47C, 
        pockets = listOf(
            PocketLayout(BagPocket.ITEMS, 0x548, 150), PocketLayout(BagPocket.MEDICINE, 0x7A0, 65), 
            PocketLayout(BagPocket.KEY, 0x8A4, 50), PocketLayout(BagPocket.BALLS, 0x96C, 27), 
            PocketLayout(BagPocket.TMHM, 0x9D8, 128), PocketLayout(BagPocket.MEGA, 0xBD8, 35), 
            PocketLayout(BagPocket.HELD, 0xC64, 100), PocketLayout(BagPocket.BERRIES, 0xDF4, 70)
        ), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x3279, dexSeenSb1Off = 0x31F8, boxes = 15, soulGold = true),
    
    /**
     * Copies the FireRed dex and national-dex values but has no linkRsFlag, and its pockets begin
     * at 0x1850.
     */
    CLOVER("CLOVER", 0xF24, 0x3D68, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, 
        encryptionKeyOff = 0xF20, flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = 0x5F8, seen2Off = 0x3A18, 
        nationalMagicOff = 0x1B, nationalMagic = 0xB9, nationalVar = 0x404E, nationalVarValue = 0x6258, 
        nationalFlag = 0x840, linkRsFlag = -1, kanto = true, coinsOff = 0x294, 
        pockets = pockets(0x1850, 190, 30, 26, 58, 52), stackMax = 999, retail = false),
    
    /**
     * FireRed offsets and pockets, marked cfru and cfruLite, so its section sizes come from the
     * CFRU rule in chunkSize.
     */
    ELYSIUM("ELYSIUM", 0xF24, 0x4C2C, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, 
        encryptionKeyOff = 0xF20, flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = 0x5F8, seen2Off = 0x3A18, 
        nationalMagicOff = 0x1B, nationalMagic = 0xB9, nationalVar = 0x404E, nationalVarValue = 0x6258, 
        nationalFlag = 0x840, linkRsFlag = -1, kanto = true, coinsOff = 0x294, 
        pockets = pockets(0x310, 42, 30, 13, 58, 43), stackMax = 999, retail = false,
        cfru = true, cfruLite = true),
    
    /**
     * CFRU-lite entry with no national-dex data; it gives SaveBlock1 dex offsets instead.
     */
    LETS_GO("LET'S GO", 0xF24, 0x4C2C, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, 
        encryptionKeyOff = 0xF20, flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, 
        nationalVarValue = 0, nationalFlag = 0, linkRsFlag = -1, kanto = false, coinsOff = 0x294, 
        pockets = pockets(0x310, 42, 30, 13, 58, 43), stackMax = 999, retail = false,
        dexOwnedSb1Off = 0x3E9B, dexSeenSb1Off = 0x3E30, cfru = true, cfruLite = true),
    
    /**
     * Full CFRU layout whose pockets come from cfruPockets with 106 as the argument.
     */
    AMETHYST("AMETHYST", 0xF24, 0x6C0C, storageSize = CfruSave.VIRTUAL_STORAGE, 
        cfru = true, dexOwnedSb1Off = 0x38D, dexSeenSb1Off = 0x310,
        boxes = 25, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, coinsOff = 0x294, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, nationalVarValue = 0, 
        nationalFlag = 0, linkRsFlag = -1, encryptionKeyOff = 0xF20, 
        flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        kanto = false, 
        pockets = cfruPockets(106), stackMax = 999, retail = false),
    
    /**
     * Same as AMETHYST except that cfruPockets gets 128 and the signature is its own.
     */
    GS_CHRONICLES("GS CHRONICLES", 0xF24, 0x6C0C, storageSize = CfruSave.VIRTUAL_STORAGE, 
        cfru = true, dexOwnedSb1Off = 0x38D, dexSeenSb1Off = 0x310,
        boxes = 25, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, coinsOff = 0x294, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, nationalVarValue = 0, 
        nationalFlag = 0, linkRsFlag = -1, encryptionKeyOff = 0xF20, 
        flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        kanto = false, 
        pockets = cfruPockets(128), stackMax = 999, retail = false, signature = 0x66290096L),
    
    /**
     * Same as GS_CHRONICLES but keeps the default signature.
     */
    SWORD_SHIELD("SWORD AND SHIELD", 0xF24, 0x6C0C, storageSize = CfruSave.VIRTUAL_STORAGE, 
        cfru = true, dexOwnedSb1Off = 0x38D, dexSeenSb1Off = 0x310,
        boxes = 25, partyCountOff = 0x34, partyOff = 0x38, moneyOff = 0x290, coinsOff = 0x294, 
        nationalMagicOff = -1, nationalMagic = 0, nationalVar = 0, nationalVarValue = 0, 
        nationalFlag = 0, linkRsFlag = -1, encryptionKeyOff = 0xF20, 
        flagsOff = 0xEE0, varsOff = 0x1000, seen1Off = -1, seen2Off = -1, 
        kanto = false, 
        pockets = cfruPockets(128), stackMax = 999, retail = false),
    
    /**
     * Copies EMERALD through the secondary constructor, so only retail becomes false and the lead
     * stays 0.
     */
    EMERALD_KAIZO("EMERALD KAIZO", EMERALD),
    /**
     * Another non-retail copy of EMERALD with identical sizes and offsets.
     */
    GLAZED("GLAZED", EMERALD),
    /**
     * Non-retail copy of FIRERED_LEAFGREEN, keeping its linkRsFlag and Kanto marker.
     */
    ORANGE_ISLANDS("ORANGE ISLANDS", FIRERED_LEAFGREEN),
    /**
     * Same copy of the FireRed layout as ORANGE_ISLANDS.
     */
    ULTRA_VIOLET("ULTRA VIOLET", FIRERED_LEAFGREEN),
    /**
     * Same copy of the FireRed layout as ORANGE_ISLANDS.
     */
    ASH_GRAY("ASH GRAY", FIRERED_LEAFGREEN),
    /**
     * Same copy of the FireRed layout as ORANGE_ISLANDS.
     */
    ROCKET_EDITION("ROCKET EDITION", FIRERED_LEAFGREEN),
    /**
     * The semicolon ends the entry list; the secondary constructor, members and companion follow.
     * The secondary constructor does not copy boxes, cfru, cfruLite, soulGold or signature, so
     * copies take the defaults: 14 boxes, all three markers false and the default signature.
     */
    ;

    /* Non-retail copy of [like]'s layout; both save blocks shrink by however much the lead grows. */
    constructor(label: String, like: Gen3SaveFormat, blockLead: Int = like.blockLead) : this(
        label,
        like.saveBlock2Size - (blockLead - like.blockLead),
        like.saveBlock1Size - (blockLead - like.blockLead),
        like.storageSize,
        like.partyCountOff,
        like.partyOff,
        like.moneyOff,
        like.encryptionKeyOff,
        like.flagsOff,
        like.varsOff,
        like.seen1Off,
        like.seen2Off,
        like.nationalMagicOff,
        like.nationalMagic,
        like.nationalVar,
        like.nationalVarValue,
        like.nationalFlag,
        like.linkRsFlag,
        like.kanto,
        like.coinsOff,
        like.pockets,
        like.stackMax,
        retail = false,
        blockLead = blockLead,
        dexOwnedSb1Off = like.dexOwnedSb1Off,
        dexSeenSb1Off = like.dexSeenSb1Off,
    )

    /**
     * A getter, so Gen3Rules.of(this) runs again on every access rather than being stored in the
     * entry.
     */
    val rules: Gen3Rules get() = Gen3Rules.of(this)

    /* HMs stack to 1 and berries to 999; everything else uses the format's stack limit. */
    fun stackMax(pocket: BagPocket, item: Int, isHm: (Int) -> Boolean = { rules.isHm(it) }): Int =
        if (pocket == BagPocket.TMHM && isHm(item)) 1 else if (pocket == BagPocket.BERRIES) 999 else stackMax

    /**
     * Returns the first layout whose pocket matches. first throws NoSuchElementException when none
     * does, for example MEGA on DREAMSTONE, whose list has no MEGA layout.
     */
    fun pocket(p: BagPocket): PocketLayout = pockets.first { it.pocket == p }

    /* Bytes of data held by section [id]: 0 is SaveBlock2, 1-4 SaveBlock1, the rest PC storage. */
    fun chunkSize(id: Int): Int =
        when {
            // Checked before soulGold and before the generic rule, so any entry with cfru set,
            // including the cfruLite ones, uses fixed sizes here instead of its own saveBlock
            // fields.
            cfru ->
                when {
                    // Fixed at 0xF24 whatever saveBlock2Size the entry declares.
                    id == 0 -> 0xF24
                    // SaveBlock1 is split into 4080-byte slices of 0x3D68 (15720). Ids 1 to 3 get
                    // 4080, and id 4 gets 15720 - 12240 = 3480. The else line splits 0x83D0
                    // (33744) the same way, so ids 5 to 12 get 4080, id 13 gets 1104 and id 14
                    // gets 0.
                    id in 1..4 -> (0x3D68 - (id - 1) * 4080).coerceIn(0, 4080)
                    else -> (0x83D0 - (id - 5) * 4080).coerceIn(0, 4080)
                }
            // Ids 0 to 4 each get 3968 (0xF80), ignoring saveBlock1Size. Storage 0x87B8 (34744) is
            // split by chunk, so id 13 gets 34744 - 31744 = 3000 and id 14 gets 0.
            soulGold -> if (id in 0..4) 0xF80 else chunk(0x87B8, id - 5)
            // The lead is added back here, so for a copy the section size equals that of the
            // copied entry. SaveBlock2 is not split: for EMERALD, id 0 is 0xF2C (3884).
            id == 0 -> saveBlock2Size + blockLead
            // Emerald's 0x3D88 (15752) gives 3968 for ids 1 to 3. Id 4 has n = 3, so it gets 15752
            // - 11904 = 3848.
            id in 1..4 -> chunk(saveBlock1Size + blockLead, id - 1)
            else -> chunk(storageSize, id - 5)
        }

    /* Part of a [size]-byte block that falls into its [n]th 3968-byte section. */
    private fun chunk(
        size: Int,
        n: Int,
    ): Int {
        // coerceIn limits the result to 0 through 3968, so sections before the last are full, the
        // last holds the remainder, and any section past the block's end reports 0 instead of a
        // negative size. With the default storage 0x83D0, id 13 gets 33744 - 31744 = 2000.
        return (size - n * 3968).coerceIn(0, 3968)
    }

    /**
     * A getter returning 24 for every entry; no entry overrides it.
     */
    val pokedexOff: Int get() = 24

    /**
     * Holds the HM constant and the lookup from cartridge codes, neither of which depends on an
     * entry.
     */
    companion object {
        /**
         * Compile-time constant with the same value for all formats.
         */
        const val FIRST_HM = 339

        /* Retail format for a cartridge game code; Japanese releases are not supported. */
        fun forGameCode(code: String?): Gen3SaveFormat? =
            if (code != null && code.length >= 4 && code[3] != 'J') {
                // Only the first three characters pick the game, and the fourth is checked only to
                // reject 'J'. For example, a code starting "BPE" with any other fourth character
                // gives EMERALD. Unknown prefixes return null, and no hack entry can come from
                // this lookup.
                when (code.take(3)) {
                    "AXP", "AXV" -> RUBY_SAPPHIRE
                    "BPE" -> EMERALD
                    "BPR", "BPG" -> FIRERED_LEAFGREEN
                    else -> null
                }
            } else {
                // Reached for a null code, a code shorter than 4 characters, or one whose fourth
                // character is 'J'.
                null
            }
    }
}
