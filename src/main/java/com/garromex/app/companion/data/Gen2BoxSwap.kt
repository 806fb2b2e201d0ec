/*
 * Defines, for each ROM language, the Gen2BoxCalls table that pairs box routine addresses with the
 * code expected at given ROM file offsets. The Crystal tables are built directly with absolute
 * offsets and end with the shared SAVE_SIGNATURES. The Gold/Silver tables go through
 * goldSilverBoxCalls, which takes bank-local addresses and turns each one into a file offset as
 * address - 0x4000 + bank base. Every Gold/Silver table also gets the same wramx values, buffer
 * addresses, at and GEN2_GOLD_SILVER_BOXES fields, so only the addresses and code strings change
 * from table to table. Top-level vals in one file are set up in the order they are written, so
 * each private constant and helper must stay above the tables that use it.
 */
package com.garromex.app.companion.data

/**
 * Box swap call tables for Gold, Silver and Crystal, one per ROM language. Each entry pairs
 * ROM file offsets with the code bytes expected there.
 */
private const val CRYSTAL_SWITCH_CODE = "e5d5c501d8dcfaebd16f260009545dfaecd1"
/**
 * All Gold/Silver tables use this one string at the switchMons offset. The Crystal tables use
 * CRYSTAL_SWITCH_CODE instead.
 */
private const val GOLD_SILVER_SWITCH_CODE = "e5d5c50123dafad4d06f260009545dfad5d0"

/**
 * These offsets are absolute file offsets, and every Crystal table appends them unchanged, so they
 * are the same in all Crystal languages.
 */
private val SAVE_SIGNATURES = listOf(
    0x14E0CL to "cdd850cdf950c9",
    0x15021L to "cdd850cd7d51c9",
    0x14B85L to "cd104cc9",
)

/**
 * Signature offsets follow the same bank 3 mapping as the Gold/Silver helper, so remove
 * 0x6039 is checked at 0xE039. switchSignature and moveSignature sit in bank 0x14, so 0x51322 is
 * bank-local 0x5322.
 */
val GEN2_BOX_CALLS_CRYSTAL = Gen2BoxCalls(
    remove = 0x6039,
    signatures = listOf(
        0xDB3FL to "3e01cdcb2ffa0bd1a7",
        0xE039L to "21d7dcfa0bd1a72808",
        0x96773L to "cdb067cdc1673e2521087e",
    ) + SAVE_SIGNATURES,
    switchSignature = 0x50F62L to CRYSTAL_SWITCH_CODE,
    moveSignature = 0x51322L to "3e01cdcb2f2110adcdcb53fa",
)

/**
 * switchMons 0x4F4C maps into bank 0x14 as 0x4F4C - 0x4000 + 0x50000 = 0x50F4C, the switchSignature
 * offset. insert 0x530C maps the same way to 0x5130C.
 */
val GEN2_BOX_CALLS_CRYSTAL_DE = Gen2BoxCalls(
    remove = 0x6038,
    signatures = listOf(
        0xDB3FL to "3e01cdb52ffa0bd1a7",
        0xE038L to "21d7dcfa0bd1a72808",
        0x96773L to "cdb067cdc1673e2521097e",
    ) + SAVE_SIGNATURES,
    switchMons = 0x4F4C,
    switchSignature = 0x50F4CL to CRYSTAL_SWITCH_CODE,
    insert = 0x530C,
    moveSignature = 0x5130CL to "3e01cdb52f2110adcdb553fa",
)

/**
 * Index 0 is checked at saveBox, 1 at loadBox and 2 at saveGame. goldSilverBoxCalls reads
 * saveCode[2], so a list with fewer than three entries throws IndexOutOfBoundsException while the
 * file's vals are first set up.
 */
private val GOLD_SILVER_SAVE_CODE = listOf("cd4651cd6751c9", "cd4651cdeb51c9", "cdcc4cc9")

/**
 * Used by the DE, FR, IT and ES Gold/Silver tables, which all share saveBox 0x4E05, loadBox 0x507A
 * and saveGame 0x4C20.
 */
private val GOLD_SILVER_DE_SAVE_CODE = listOf("cd5b51cd7c51c9", "cd5b51cd0052c9", "cdc94cc9")

/**
 * Shared Gold/Silver box calls. Bank-local addresses are mapped to ROM file offsets
 * (bank 3 for send/remove, bank 5 for the save code, bank 0x14 for switch/insert).
 */
private fun goldSilverBoxCalls(
    send: Int, remove: Int, sendCode: String, handleMap: String,
    saveBox: Int, loadBox: Int, saveGame: Int, saveCode: List<String>,
    switchMons: Int, insert: Int, insertCode: String,
) = Gen2BoxCalls(
    send = send, remove = remove,
    signatures = listOf(
        (send - 0x4000 + 0xC000L) to sendCode,
        (remove - 0x4000 + 0xC000L) to "2122dafa08d0a72808",
        0x966B8L to handleMap,
        (saveBox - 0x4000 + 0x14000L) to saveCode[0],
        (loadBox - 0x4000 + 0x14000L) to saveCode[1],
        (saveGame - 0x4000 + 0x14000L) to saveCode[2],
    ),
    at = 0x2566B8,
    curPartySpecies = wramx(1, 0xD004), curPartyMon = wramx(1, 0xD005),
    withdrawDeposit = wramx(1, 0xD008), box = GEN2_GOLD_SILVER_BOXES.activeBox,
    saveBox = saveBox, loadBox = loadBox, saveGame = saveGame,
    curBox = GEN2_GOLD_SILVER_BOXES.curBox, playerId = wramx(1, 0xD1A1),
    switchMons = switchMons, switchTo = wramx(1, 0xD0D4), switchFrom = wramx(1, 0xD0D5),
    switchSignature = (switchMons - 0x4000 + 0x50000L) to GOLD_SILVER_SWITCH_CODE,
    insert = insert, bufferNickname = 0xCEEDL, bufferOt = 0xCEF8L, bufferMon = 0xCF03L,
    boxes = GEN2_GOLD_SILVER_BOXES,
    moveSignature = (insert - 0x4000 + 0x50000L) to insertCode,
)

/**
 * Worked mapping: send 0x5B45 is checked at 0x5B45 - 0x4000 + 0xC000 = 0xDB45, and saveBox 0x4DF6
 * at 0x14DF6. switchMons 0x566B becomes 0x5166B and insert 0x5A09 becomes 0x51A09.
 */
val GEN2_BOX_CALLS_GOLD = goldSilverBoxCalls(
    send = 0x5B45, remove = 0x603F, sendCode = "3e01cde130fa08d0a7",
    handleMap = "cdf566cd06673e2521397c",
    saveBox = 0x4DF6, loadBox = 0x5065, saveGame = 0x4C23,
    saveCode = GOLD_SILVER_SAVE_CODE,
    switchMons = 0x566B, insert = 0x5A09, insertCode = "3e01cde130216cadcdb25afa",
)

/**
 * Matches Gold except send is 0x5B43 and remove is 0x603D, two lower. The send signature is
 * therefore checked at 0xDB43 and remove at 0xE03D.
 */
val GEN2_BOX_CALLS_SILVER = goldSilverBoxCalls(
    send = 0x5B43, remove = 0x603D, sendCode = "3e01cde130fa08d0a7",
    handleMap = "cdf566cd06673e2521397c",
    saveBox = 0x4DF6, loadBox = 0x5065, saveGame = 0x4C23,
    saveCode = GOLD_SILVER_SAVE_CODE,
    switchMons = 0x566B, insert = 0x5A09, insertCode = "3e01cde130216cadcdb25afa",
)

/**
 * Differs from Gold in remove 0x603E (checked at 0xE03E), the send and insert code, the save
 * addresses and switchMons 0x5660, which maps to 0x51660.
 */
val GEN2_BOX_CALLS_GOLD_DE = goldSilverBoxCalls(
    send = 0x5B45, remove = 0x603E, sendCode = "3e01cd0e31fa08d0a7",
    handleMap = "cdf566cd06673e2521587c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5660, insert = 0x59FE, insertCode = "3e01cd0e31216cadcda75afa",
)

/**
 * Matches GOLD_DE except send 0x5B43 and remove 0x603C, which map to 0xDB43 and 0xE03C.
 */
val GEN2_BOX_CALLS_SILVER_DE = goldSilverBoxCalls(
    send = 0x5B43, remove = 0x603C, sendCode = "3e01cd0e31fa08d0a7",
    handleMap = "cdf566cd06673e2521587c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5660, insert = 0x59FE, insertCode = "3e01cd0e31216cadcda75afa",
)

/**
 * Offsets follow the bank 3 and bank 0x14 rules: send 0x5B0E gives 0xDB0E, remove 0x6009 gives
 * 0xE009, switchMons 0x4F55 gives 0x50F55 and insert 0x5315 gives 0x51315.
 */
val GEN2_BOX_CALLS_CRYSTAL_FR = Gen2BoxCalls(
    send = 0x5B0E, remove = 0x6009,
    signatures = listOf(
        0xDB0EL to "3e01cdb82ffa0bd1a7",
        0xE009L to "21d7dcfa0bd1a72808",
        0x96773L to "cdb067cdc1673e2521097e",
    ) + SAVE_SIGNATURES,
    switchMons = 0x4F55,
    switchSignature = 0x50F55L to CRYSTAL_SWITCH_CODE,
    insert = 0x5315,
    moveSignature = 0x51315L to "3e01cdb82f2110adcdbe53fa",
)

/**
 * send 0x5B40 maps to 0xDB40, remove 0x603B to 0xE03B, switchMons 0x4F71 to 0x50F71 and insert
 * 0x5331 to 0x51331.
 */
val GEN2_BOX_CALLS_CRYSTAL_IT = Gen2BoxCalls(
    send = 0x5B40, remove = 0x603B,
    signatures = listOf(
        0xDB40L to "3e01cdb92ffa0bd1a7",
        0xE03BL to "21d7dcfa0bd1a72808",
        0x96773L to "cdb067cdc1673e2521077e",
    ) + SAVE_SIGNATURES,
    switchMons = 0x4F71,
    switchSignature = 0x50F71L to CRYSTAL_SWITCH_CODE,
    insert = 0x5331,
    moveSignature = 0x51331L to "3e01cdb92f2110adcdda53fa",
)

/**
 * Uses the same remove 0x6009 and signature offset 0xE009 as Crystal FR. send 0x5B0D maps to
 * 0xDB0D and insert 0x532B to 0x5132B.
 */
val GEN2_BOX_CALLS_CRYSTAL_ES = Gen2BoxCalls(
    send = 0x5B0D, remove = 0x6009,
    signatures = listOf(
        0xDB0DL to "3e01cdb52ffa0bd1a7",
        0xE009L to "21d7dcfa0bd1a72808",
        0x96773L to "cdb067cdc1673e2521017e",
    ) + SAVE_SIGNATURES,
    switchMons = 0x4F6B,
    switchSignature = 0x50F6BL to CRYSTAL_SWITCH_CODE,
    insert = 0x532B,
    moveSignature = 0x5132BL to "3e01cdb52f2110adcdd453fa",
)

/**
 * switchMons 0x5670 maps to 0x51670 and insert 0x5A0E to 0x51A0E. remove 0x6040 is checked at
 * 0xE040.
 */
val GEN2_BOX_CALLS_GOLD_FR = goldSilverBoxCalls(
    send = 0x5B45, remove = 0x6040, sendCode = "3e01cdf330fa08d0a7",
    handleMap = "cdf566cd06673e2521587c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5670, insert = 0x5A0E, insertCode = "3e01cdf330216cadcdb75afa",
)

/**
 * Matches GOLD_FR except send 0x5B43 and remove 0x603E, which map to 0xDB43 and 0xE03E.
 */
val GEN2_BOX_CALLS_SILVER_FR = goldSilverBoxCalls(
    send = 0x5B43, remove = 0x603E, sendCode = "3e01cdf330fa08d0a7",
    handleMap = "cdf566cd06673e2521587c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5670, insert = 0x5A0E, insertCode = "3e01cdf330216cadcdb75afa",
)

/**
 * send 0x5B46 maps to 0xDB46. switchMons 0x5679 and insert 0x5A17 map to 0x51679 and 0x51A17.
 */
val GEN2_BOX_CALLS_GOLD_IT = goldSilverBoxCalls(
    send = 0x5B46, remove = 0x6041, sendCode = "3e01cd0631fa08d0a7",
    handleMap = "cdf566cd06673e2521567c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5679, insert = 0x5A17, insertCode = "3e01cd0631216cadcdc05afa",
)

/**
 * Matches GOLD_IT except send 0x5B42 and remove 0x603D, which map to 0xDB42 and 0xE03D.
 */
val GEN2_BOX_CALLS_SILVER_IT = goldSilverBoxCalls(
    send = 0x5B42, remove = 0x603D, sendCode = "3e01cd0631fa08d0a7",
    handleMap = "cdf566cd06673e2521567c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5679, insert = 0x5A17, insertCode = "3e01cd0631216cadcdc05afa",
)

/**
 * Shares switchMons, insert and insertCode's target offset 0x51A17 with the Italian tables. Only
 * the code strings, send 0x5B44 and remove 0x6040 differ.
 */
val GEN2_BOX_CALLS_GOLD_ES = goldSilverBoxCalls(
    send = 0x5B44, remove = 0x6040, sendCode = "3e01cd0531fa08d0a7",
    handleMap = "cdf566cd06673e2521507c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5679, insert = 0x5A17, insertCode = "3e01cd0531216cadcdc05afa",
)

/**
 * Matches GOLD_ES except send 0x5B42 and remove 0x603E, which map to 0xDB42 and 0xE03E.
 */
val GEN2_BOX_CALLS_SILVER_ES = goldSilverBoxCalls(
    send = 0x5B42, remove = 0x603E, sendCode = "3e01cd0531fa08d0a7",
    handleMap = "cdf566cd06673e2521507c",
    saveBox = 0x4E05, loadBox = 0x507A, saveGame = 0x4C20,
    saveCode = GOLD_SILVER_DE_SAVE_CODE,
    switchMons = 0x5679, insert = 0x5A17, insertCode = "3e01cd0531216cadcdc05afa",
)
