package com.garromex.app.companion.data

private const val FLY_MOVE_ID = 19

// Each signature entry pairs a ROM offset with the hex byte pattern expected there.

val GB_FIELD_YELLOW: GbField.Gen1 = GbField.Gen1(
    584, 16004, 26356,
    53188L, 55087L, 53334L, 54101L, 54118L, 55050L, 55065L, 55089L,
    54319L, 49650L, 53602L, 53618L, 54109L, 55430L, 55459L,
    19349,
    listOf(
        581L to "cd641ecd2a34cd6f1ecde10ffac4cfa7c2c303cd",
        16004L to "f0b8f578e0b8ea0020cd983e",
        16186L to "e08c21673fcd543f2111cfcb",
        403182L to "fa09c1fe04c0cd293c3e01ea0ccf3e21c33a3ff9",
        463028L to "7eea19d72131d7cbde23cbfe",
        463099L to "213dcd36ff23fa0ad75ffa0bd75701",
        52066L to "21954bfa5dd34f060009092a666f2aea86d8",
        5392L to "e5212fd4cbfe21f2c136ffe1c9",
    ),
    boxCalls = GEN1_BOX_CALLS_YELLOW,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_YELLOW,
    gbTradeEvo = GB_TRADE_EVO_YELLOW,
)

/**
 * The second argument equals the offset of the second signature in every entry (16009 here). In
 * the Yellow and Red/Blue entries, the first argument is three past the first signature offset
 * (584 against 581), so change these together. Most RAM addresses sit 5 above Yellow's, e.g. 53193
 * against 53188, while 49650 and 19349 stay unchanged.
 */
val GB_FIELD_YELLOW_DE: GbField.Gen1 = GbField.Gen1(
    584, 16009, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd691ecd2f34cd741ecde10ffac9cfa7c2c303cd",
        16009L to "f0b8f578e0b8ea0020cd9d3e",
        16191L to "e08c216c3fcd593f2116cfcb",
        403182L to "fa09c1fe04c0cd2e3c3e01ea11cf3e21c33f3ff9",
        463026L to "7eea1ed72136d7cbde23cbfe",
        463097L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    boxCalls = GEN1_BOX_CALLS_YELLOW_DE,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_YELLOW_DE,
)

/**
 * French, Italian and Spanish Yellow share the German RAM addresses but pass no boxCalls or
 * itemCalls, so those take the Gen1 defaults. French alone checks its last signature at 5389
 * rather than 5392.
 */
val GB_FIELD_YELLOW_FR: GbField.Gen1 = GbField.Gen1(
    584, 16007, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd601ecd2d34cd6b1ecde10ffac9cfa7c2c303cd",
        16007L to "f0b8f578e0b8ea0020cd9b3e",
        16189L to "e08c216a3fcd573f2116cfcb",
        403182L to "fa09c1fe04c0cd2c3c3e01ea11cf3e21c33d3ff9",
        463031L to "7eea1ed72136d7cbde23cbfe",
        463102L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5389L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

val GB_FIELD_YELLOW_IT: GbField.Gen1 = GbField.Gen1(
    584, 16002, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd641ecd2834cd6f1ecde10ffac9cfa7c2c303cd",
        16002L to "f0b8f578e0b8ea0020cd963e",
        16184L to "e08c21653fcd523f2116cfcb",
        403182L to "fa09c1fe04c0cd273c3e01ea11cf3e21c3383ff9",
        463029L to "7eea1ed72136d7cbde23cbfe",
        463100L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

val GB_FIELD_YELLOW_ES: GbField.Gen1 = GbField.Gen1(
    584, 16009, 26356,
    53193L, 55092L, 53339L, 54106L, 54123L, 55055L, 55070L, 55094L,
    54324L, 49650L, 53607L, 53623L, 54114L, 55435L, 55464L,
    19349,
    listOf(
        581L to "cd631ecd2f34cd6e1ecde10ffac9cfa7c2c303cd",
        16009L to "f0b8f578e0b8ea0020cd9d3e",
        16191L to "e08c216c3fcd593f2116cfcb",
        403182L to "fa09c1fe04c0cd2e3c3e01ea11cf3e21c33f3ff9",
        463032L to "7eea1ed72136d7cbde23cbfe",
        463103L to "213dcd36ff23fa0fd75ffa10d75701",
        52066L to "21954bfa62d34f060009092a666f2aea8bd8",
        5392L to "e52134d4cbfe21f2c136ffe1c9",
    ),
    startingPartySynthValid = true,
)

/**
 * Legacy Yellow sets none of the optional fields, so its box calls, item calls and
 * startingPartySynthValid take the Gen1 defaults. Several addresses moved, e.g. 54179 here against
 * 54101 in Yellow, a shift of 78.
 */
val GB_FIELD_YELLOW_LEGACY: GbField.Gen1 = GbField.Gen1(
    578, 16007, 26419,
    53188L, 55087L, 53335L, 54179L, 54196L, 55050L, 55065L, 55089L,
    54397L, 49650L, 53602L, 53618L, 54187L, 55430L, 55459L,
    19509,
    listOf(
        575L to "cd051ecd1534cd101ecd0810fac4cfa7c2c303cd",
        16007L to "f0b8f578e0b8ea0020cd9b3e",
        16185L to "e08c21663fcd533f2111cfcb",
        403245L to "fa09c1fe04c0cd2e3c3e01ea0ccf3e21c3393ff9",
        463188L to "7eea19d72131d7cbde23cbfe",
        463259L to "213dcd36ff23fa0ad75ffa0bd75701",
        52226L to "21354cfaabd34f060009092a666f2aea86d8",
        5404L to "e5217dd4cbfe21f2c136ffe1c9",
    ),
)

/**
 * The two -1L slots appear in every Red/Blue-family entry, where the Yellow entries hold
 * addresses. This set checks seven signatures against Yellow's eight.
 */
val GB_FIELD_RED_BLUE: GbField.Gen1 = GbField.Gen1(
    1029, 13782, 25884,
    53189L, 55088L, 53335L, 54102L, 54119L, 55051L, 55066L, 55090L,
    -1L, -1L, 53603L, 53619L, 54110L, 55431L, 55460L,
    20203,
    listOf(
        1026L to "cdaf20cdba20fa36d7cb77c49e03fac5cfa7c2b5",
        13782L to "f0b8f578e0b8ea002001e435",
        16117L to "e08c21223fcd0f3f2111cfcb",
        402710L to "fa09c1fe04c0cd3c3c3e01ea0ccf3e1fc3f53ef9",
        462891L to "7eea1ad72132d7cbde23cbfe",
        462960L to "213dcd36ff23fa0bd75ffa0cd75701",
        52920L to "21eb4efa5ed34f060009092a666f2aea87d8",
    ),
    boxCalls = GEN1_BOX_CALLS_RED,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_RED,
    gbTradeEvo = GB_TRADE_EVO_RED_BLUE,
)

/**
 * Brown shares the Red/Blue RAM addresses, bankswitch and four of its signatures; the one at 1026
 * and the three before the last differ. indexPairs maps 0 to 11 onto themselves, 12 to 213 and 13
 * to 202, and indexOverrides then maps 213 on to 33.
 */
val GB_FIELD_BROWN: GbField.Gen1 = GbField.Gen1(
    1029, 13782, 25884,
    53189L, 55088L, 53335L, 54102L, 54119L, 55051L, 55066L, 55090L,
    -1L, -1L, 53603L, 53619L, 54110L, 55431L, 55460L,
    20203,
    listOf(
        1026L to "cdaf20cdaa04fa36d7cb77c49e03fac5cfa7c2b5",
        13782L to "f0b8f578e0b8ea002001e435",
        16117L to "e08c21223fcd0f3f2111cfcb",
        402710L to "fa09c1fe04c0cd3c3c3e01ea0ccf3e1fc3f53ef9",
        485646L to "626b3e8ecdb1237efed520023e21ea1ad72132d7cbde23cbfec9",
        486368L to "113dcd3eff1213210bd7cb4e3e01cdd86b",
        80172L to "fa5ed3feb22811fe64c8fe7ec8fe83c8fa67d3a7c8fe17c9a7c9",
        52920L to "21eb4efa5ed34f060009092a666f2aea87d8",
    ),
    indexPairs = listOf(
        1 to 1,
        0 to 0,
        4 to 4,
        3 to 3,
        7 to 7,
        11 to 11,
        6 to 6,
        2 to 2,
        10 to 10,
        5 to 5,
        8 to 8,
        12 to 213,
        9 to 9,
        13 to 202,
    ),
    indexOverrides = mapOf(213 to 33),
    indexSet = setOf(100, 126, 131),
    indexSet2 = setOf(178),
)

/**
 * Every RAM address here sits below the Red/Blue one, e.g. 53164 against 53189. This entry alone
 * sets the daycare egg address and bank.
 */
val GB_FIELD_GREEN_LANDAR: GbField.Gen1 = GbField.Gen1(
    7714, 13856, 32706,
    53164L, 54959L, 53300L, 53973L, 53990L, 54922L, 54937L, 54961L,
    -1L, -1L, 53539L, 53555L, 53981L, 55302L, 55331L,
    20321,
    listOf(
        7711L to "cd310bcd3c0bfab5d6cb77c4bb1dfaaccfa7c2cc",
        13856L to "f0b8f578e0b8ea0020012e36",
        16165L to "e08c21523fcd3f3f210ccfcb",
        409532L to "fa09c1fe04c0cd6c3c3e01ea07cf3e1fc3253ff9",
        464288L to "7eea99d621b1d6cbde23cbfe",
        464364L to "213dcd36ff23fa8ad65ffa8bd65701",
        53038L to "21614ffaddd24f060009092a666f2aea06d8",
    ),
    boxCalls = GEN1_BOX_CALLS_GREEN_LANDAR,
    startingPartySynthValid = true,
    daycareEggZAddr = 52582L,
    daycareEggZBank = 6,
)

/**
 * Field for field this matches what redBlueEurope(13808, ...) would build with the German calls
 * and signatures.
 */
val GB_FIELD_RED_BLUE_DE: GbField.Gen1 = GbField.Gen1(
    1029, 13808, 25884,
    53194L, 55093L, 53340L, 54107L, 54124L, 55056L, 55071L, 55095L,
    -1L, -1L, 53608L, 53624L, 54115L, 55436L, 55465L,
    20203,
    listOf(
        1026L to "cdaf20cdba20fa3bd7cb77c49e03facacfa7c2b5",
        13808L to "f0b8f578e0b8ea002001fe35",
        16143L to "e08c213c3fcd293f2116cfcb",
        402710L to "fa09c1fe04c0cd563c3e01ea11cf3e1fc30f3ff9",
        462889L to "7eea1fd72137d7cbde23cbfe",
        462958L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
    boxCalls = GEN1_BOX_CALLS_RED_DE,
    startingPartySynthValid = true,
    itemCalls = GEN1_ITEM_CALLS_RED_DE,
)

/** Shared layout of the European Red/Blue releases; only the bankswitch, calls and signatures differ. */
private fun redBlueEurope(
    bankswitch: Int,
    boxCalls: Gen1BoxCalls,
    itemCalls: Gen1ItemCalls,
    signatures: List<Pair<Long, String>>,
): GbField.Gen1 = GbField.Gen1(
    1029, bankswitch, 25884,
    53194L, 55093L, 53340L, 54107L, 54124L, 55056L, 55071L, 55095L,
    -1L, -1L, 53608L, 53624L, 54115L, 55436L, 55465L,
    20203,
    signatures,
    boxCalls = boxCalls,
    startingPartySynthValid = true,
    itemCalls = itemCalls,
)

/**
 * The bankswitch 13811 must equal the offset of the second signature below; Spanish follows the
 * same rule with 13813.
 */
val GB_FIELD_RED_BLUE_FR: GbField.Gen1 = redBlueEurope(
    13811,
    GEN1_BOX_CALLS_RED_BLUE_FR,
    GEN1_ITEM_CALLS_RED_BLUE_FR,
    listOf(
        1026L to "cdab20cdb620fa3bd7cb77c49e03facacfa7c2b5",
        13811L to "f0b8f578e0b8ea0020010136",
        16146L to "e08c213f3fcd2c3f2116cfcb",
        402710L to "fa09c1fe04c0cd593c3e01ea11cf3e1fc3123ff9",
        462894L to "7eea1fd72137d7cbde23cbfe",
        462963L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
)

// Red and Blue share one Italian signature set.
private val RED_BLUE_IT_SIGNATURES: List<Pair<Long, String>> = listOf(
    1026L to "cdaf20cdba20fa3bd7cb77c49e03facacfa7c2b5",
    13806L to "f0b8f578e0b8ea002001fc35",
    16141L to "e08c213a3fcd273f2116cfcb",
    402710L to "fa09c1fe04c0cd543c3e01ea11cf3e1fc30d3ff9",
    462892L to "7eea1fd72137d7cbde23cbfe",
    462961L to "213dcd36ff23fa10d75ffa11d75701",
    52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
)

/**
 * Red and Blue Italian share the bankswitch and every signature, so the signatures alone cannot
 * tell them apart; only the box and item calls differ.
 */
val GB_FIELD_RED_IT: GbField.Gen1 = redBlueEurope(
    13806,
    GEN1_BOX_CALLS_RED_IT,
    GEN1_ITEM_CALLS_RED_IT,
    RED_BLUE_IT_SIGNATURES,
)

val GB_FIELD_BLUE_IT: GbField.Gen1 = redBlueEurope(
    13806,
    GEN1_BOX_CALLS_BLUE_IT,
    GEN1_ITEM_CALLS_BLUE_IT,
    RED_BLUE_IT_SIGNATURES,
)

val GB_FIELD_RED_BLUE_ES: GbField.Gen1 = redBlueEurope(
    13813,
    GEN1_BOX_CALLS_RED_BLUE_ES,
    GEN1_ITEM_CALLS_RED_BLUE_ES,
    listOf(
        1026L to "cdae20cdb920fa3bd7cb77c49e03facacfa7c2b5",
        13813L to "f0b8f578e0b8ea0020010336",
        16148L to "e08c21413fcd2e3f2116cfcb",
        402710L to "fa09c1fe04c0cd5b3c3e01ea11cf3e1fc3143ff9",
        462895L to "7eea1fd72137d7cbde23cbfe",
        462964L to "213dcd36ff23fa10d75ffa11d75701",
        52920L to "21eb4efa63d34f060009092a666f2aea8cd8",
    ),
)

// Most addresses of this cart live in switchable WRAM bank 1.
val GB_FIELD_PURE_RGB: GbField.Gen1 = GbField.Gen1(
    983, 12951, 18101,
    53189L,
    wramx(1, 55096),
    wramx(1, 53335),
    wramx(1, 54110),
    wramx(1, 54127),
    wramx(1, 55059),
    wramx(1, 55074),
    wramx(1, 55098),
    -1L, -1L,
    wramx(1, 53611),
    wramx(1, 53627),
    wramx(1, 54118),
    wramx(1, 55439),
    wramx(1, 55468),
    18506,
    listOf(
        982L to "d721bd680635c7cdb01efa3ed7cb7728",
        12951L to "f0b8f578cda332cda932c178",
        837295L to "fa09c1fe04c0cd9b363e05c37129",
        461544L to "7eea22d7213ad7cbde23cbfe",
        461613L to "213dcd3eff22fa13d75ffa14d757",
        722794L to "214a484f060009092a666f2aea8fd8",
    ),
    51,
    44,
)
