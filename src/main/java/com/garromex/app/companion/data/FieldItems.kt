/*
 * Holds per-build tables of game routine addresses, code CRCs and item data, picks the table that
 * fits the running game, and carries out repel, party-item and Mail actions by calling those
 * routines through GameCalls. Selection runs from fieldItemsForGame or fieldItemsCandidatesForGame
 * down to fieldItemsFor and the FIELD_ITEMS_PORTS map. fieldItemSupport then hashes the first 32
 * bytes of each listed routine against its recorded CRC and reads the item table to build a
 * FieldItemSupport. The public action functions check the CRCs again on each call, and all except
 * partyHeldItems also check busy and the field lock before touching game memory. Dry runs and
 * scratch writes save the bytes they borrow and write them back, and most failures come back as
 * ItemUseResult codes rather than exceptions.
 */
package com.garromex.app.companion.data

/**
 * EWRAM_START and EWRAM_SIZE bound the 0x40000-byte (262,144) window that bagHasRoom snapshots
 * whole and diffs after a trial AddBagItem; takeMailToPc also requires the save-block address to
 * be at or above EWRAM_START.
 */
private const val EWRAM_START = 0x02000000L
private const val EWRAM_SIZE = 0x40000
/**
 * GetMonData field id for personality, read so the same party member can be recognised again
 * between listing targets and acting on one.
 */
private const val MON_DATA_PERSONALITY = 0
private const val MON_DATA_SPECIES = 11
private const val MON_DATA_HELD_ITEM = 12
private const val MON_DATA_IS_EGG = 45
private const val MON_DATA_MAIL = 64
private const val MON_DATA_MOVE1 = 13
/**
 * A mailbox holds MAIL_COUNT records of MAIL_SIZE bytes, each with its item id as a little-endian
 * u16 at MAIL_ITEM_OFF; record i starts at base + i * 36, so record 3 starts 108 bytes in.
 */
private const val MAIL_COUNT = 16
private const val MAIL_SIZE = 36
private const val MAIL_ITEM_OFF = 32
/**
 * MAIL_NONE is the mail index written to a party member once its Mail has been moved out, and the
 * value setMonMail must read back afterwards.
 */
private const val MAIL_NONE = 0xFF
/**
 * Offsets of the mailbox from save block 1, one per GameKind, chosen in mailboxFor.
 */
private const val MAIL_OFF_EMERALD = 0x2BE0
private const val MAIL_OFF_FIRERED = 0x2CD0

/**
 * Positional values in FieldItemFns order, with the party half copied from FIELD_ITEMS_EMERALD and
 * six of its fields replaced; the !! throws during file initialization if that table has no party.
 */
val FIELD_ITEMS_EMERALD_LEGACY: FieldItemFns = FieldItemFns(
    134867712, 134867740, 135110328, 135111224, 134849032, 16417, 140206608,
    listOf(2098005942L, 1369192896L, 1605647845L, 1704003660L, 624075783L),
    FIELD_ITEMS_EMERALD.party!!.copy(
        getMonData = 134656508,
        setMonData = 134658484,
        itemEffect = 134662728,
        addBagItem = 135110844,
        codeCrcs = listOf(2689164866L, 3367276411L, 3940206281L, 890288260L),
        patchSites = setOf(135272256L, 135272340L, 135272368L, 135272796L),
    ),
    fly = FLY_EMERALD_LEGACY,
    flight = FLIGHT_EMERALD_LEGACY,
    pc = PC_EMERALD_LEGACY,
)

/**
 * Party half shared by FIELD_ITEMS_RUBY and, through copy, FIELD_ITEMS_SAPPHIRE; top-level
 * properties in one file initialize in textual order, so this has to stay above both.
 */
private val RUBY_SAPPHIRE_PARTY = PartyItemFns(
    134466400, 134468092, null, 134472076, 134911044, 50348896, 50348880, 33816560, 349,
    setOf(5, 3),
    listOf(2101712468L, 1505291428L, 3940206281L, 2300458453L),
    patchSites = setOf(135044560L, 135044700L, 135044728L, 135045172L),
)

/**
 * Built on RUBY_SAPPHIRE_PARTY; fieldItemsFor returns it only for revisions 1 and 2 of its code.
 */
val FIELD_ITEMS_RUBY: FieldItemFns = FieldItemFns(
    134648436, 134648464, 134910708, 134911320, 134632808, 16417, 138171776,
    listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
    RUBY_SAPPHIRE_PARTY,
    fly = FLY_RUBY,
    flight = FLIGHT_RUBY,
    pc = PC_RUBY,
)

/**
 * Copies FIELD_ITEMS_RUBY and swaps only the var accessors, the field-lock check, the item table
 * and the fly, flight and PC sets, so everything else, the party half included, stays the same
 * object; it relies on FIELD_ITEMS_RUBY being initialized above it.
 */
val FIELD_ITEMS_SAPPHIRE: FieldItemFns = FIELD_ITEMS_RUBY.copy(
    varGet = 134648440,
    varSet = 134648468,
    fieldControlsLocked = 134632812,
    items = 138171868,
    fly = FLY_SAPPHIRE,
    flight = FLIGHT_SAPPHIRE,
    pc = PC_SAPPHIRE,
)

/**
 * Replaces the first two code CRCs of FIELD_ITEMS_EMERALD and keeps the rest by position, so the
 * list length and its pairing with the functions list stay the same.
 */
val FIELD_ITEMS_GLAZED: FieldItemFns = FIELD_ITEMS_EMERALD.copy(
    codeCrcs = listOf(2635477354L, 2893315167L) + FIELD_ITEMS_EMERALD.codeCrcs.drop(2),
    flight = FLIGHT_GLAZED,
)

/**
 * Union of ranges and single ids with no overlaps, 62 ids in all (21 + 1 + 16 + 6 + 5 + 3 + 6 +
 * 4), passed positionally to the party half below.
 */
private val HNS_MEDICINE_ITEMS = (28..48).toSet() + setOf(53) + (55..70) + (73..78) +
    (514..518) + setOf(520, 522, 523) + (806..811) + (816..819)

/**
 * Full table for this kind: a party half with its own item sets and mail range, a fly set with a
 * heal warp, and bagActions on, so fieldItemSupport reads the item table and derives holdable and
 * usable items from it.
 */
val FIELD_ITEMS_HEART_AND_SOUL: FieldItemFns = FieldItemFns(
    135390840, 135390988, 135685568, 135688652, 136347640, 16417, 142143424,
    listOf(2933588048L, 3338426589L, 1254884486L, 3787167027L, 4216292896L),
    PartyItemFns(
        136046584, 136050760, null, 136080136, 135688192, 33769316, 33768100, 33816560, 901,
        setOf(3, 5),
        listOf(1525385051L, 404526527L, 1153848619L, 639029588L),
        HNS_MEDICINE_ITEMS,
        setOf(49, 50, 519, 71, 72),
        setOf(71, 72),
        setOf(51, 52),
        mail = (199..210).toSet(),
        hpEvItems = setOf(65, 73, 806),
        shedinja = 292,
        patchSites = setOf(135716648L, 135716844L, 135716872L, 135716956L),
        monFieldShift = 7,
        eggField = 54,
    ),
    fly = FlyFns(
        135529048, 0, 135946296, 136277592, 135582528, 136347608, 136347628, 0, 33767941, 148165068, 0, 125,
        listOf(
            869741L, 3939372736L, 372547714L, 3199246145L, 979233008L,
            3621072030L, 3039126642L, 1283117947L, 1642288310L,
        ),
        setOf(2, 4),
        healWarp = HealWarp(135890620, 135890488, 135515888, 50348500, emptyMap(), -1, 0, 0),
        moveField = 20,
        eggField = 54,
    ),
    flight = FLIGHT_HEART_AND_SOUL,
    paramOff = 29,
    pc = PcFns(136347796, 63, 136921128, 136161485, listOf(2568486665L, 890890470L)),
    bagActions = true,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
    itemFieldUseOffset = 8,
    itemPackedPocketOff = 30,
)

/**
 * PC-only table: every routine address is 0 and the CRC list is empty, so the zip in
 * fieldItemCodeMatches is empty and all() is true. With no party, fieldItemSupport then offers no
 * items, no fly and no flight, and only pcCodeMatches decides anything.
 */
private val FIELD_ITEMS_HEART_AND_SOUL_DE_PC: FieldItemFns = FieldItemFns(
    0, 0, 0, 0, 0, 0, 0, emptyList(),
    pc = PcFns(136414464, 63, 137174568, 136155381, listOf(332417810L, 885738984L), 33816512, 50332067, true),
    bagActions = false,
    repelItems = emptySet(),
)

/**
 * Same PC-only shape as the table above, with fieldLockFlag and nativeUi passed by name.
 */
private val FIELD_ITEMS_GEN3_EVOLVED_V1_0_0_PC: FieldItemFns = FieldItemFns(
    0, 0, 0, 0, 0, 0, 0, emptyList(),
    pc = PcFns(
        136414652, 69, 137107024, 136183577, listOf(1103196626L, 3362152003L),
        fieldLockFlag = 50333867,
        nativeUi = true,
    ),
    bagActions = false,
    repelItems = emptySet(),
)

/**
 * No party, fly or flight, and bagActions off, so fieldItemSupport takes its no-party branch with
 * an empty usable set and only the PC check can enable anything.
 */
val FIELD_ITEMS_MONOMYTH: FieldItemFns = FieldItemFns(
    134832232, 134832288, 0, 0, 134809572, 0, 0,
    listOf(756305961L, 1418728564L, 1043405350L),
    pc = PcFns(134809712, 57, 136937808, 135029409, listOf(4013332666L, 1038936032L)),
    bagActions = false,
)

/**
 * Moves the var accessors, field-lock check and PC set of FIELD_ITEMS_MONOMYTH and keeps its code
 * CRCs.
 */
val FIELD_ITEMS_MONOMYTH_V1_1: FieldItemFns = FIELD_ITEMS_MONOMYTH.copy(
    varGet = 134832692,
    varSet = 134832748,
    fieldControlsLocked = 134810064,
    pc = PcFns(134810208, 57, 136938768, 135030069, listOf(3432922323L, 1038936032L)),
)

/**
 * Like V1_1 but with a changed third code CRC and its own PC set.
 */
val FIELD_ITEMS_MONOMYTH_V1_2: FieldItemFns = FIELD_ITEMS_MONOMYTH.copy(
    varGet = 134833236,
    varSet = 134833292,
    fieldControlsLocked = 134810608,
    codeCrcs = listOf(756305961L, 1418728564L, 3488352127L),
    pc = PcFns(134810752, 57, 136938344, 135030625, listOf(3432922323L, 2379330992L)),
)

/**
 * bagActions is off, so fieldItemSupport returns before reading the item table, passes no holdable
 * items and offers the repel list only when it differs from REPEL_ITEMS and the bag routine
 * addresses are non-zero.
 */
val FIELD_ITEMS_IMPERIUM: FieldItemFns = FieldItemFns(
    135359484, 135359632, 0, 0, 136317076, 16417, 0,
    listOf(2933588048L, 3338426589L, 1976812916L),
    PartyItemFns(
        136044032, 136045968, null, 0, 0, 33781240, 33781237, 33816560, 0,
        emptySet(),
        listOf(3332756522L, 4066410827L),
    ),
    fly = FlyFns(
        135360084, 2156, 135871048, 136259300, 135551912, 136317052, 136317064, 0, 33779945, 148745836, 0, 50,
        listOf(
            4152761758L, 1175398493L, 3830388219L, 224451916L, 1159906501L,
            4208567675L, 3985950589L, 2678206955L, 255595652L,
        ),
        setOf(2, 4),
        listOf(58),
        HealWarp(135822240, 135822120, 135468020, 50356764, mapOf(15 to 11, 58 to 22), 0, 12, 13),
        moveField = 20,
        eggField = 52,
    ),
    flight = FLIGHT_IMPERIUM,
    pc = PcFns(136317232, 63, 136881320, 136102093, listOf(370283016L, 163393537L)),
    bagActions = false,
)

/**
 * Same layout as the neighbouring tables, with moveField 13 and eggField 45 in its fly set where
 * FIELD_ITEMS_IMPERIUM uses 20 and 52.
 */
val FIELD_ITEMS_EPSILON_EMERALD: FieldItemFns = FieldItemFns(
    143441164, 143441220, 0, 0, 143418772, 16417, 0,
    listOf(756305961L, 1418728564L, 624075783L),
    PartyItemFns(
        143182200, 143184960, null, 0, 0, 33706400, 33706397, 33816560, 0,
        emptySet(),
        listOf(2355916116L, 3519872434L),
    ),
    fly = FlyFns(
        143441496, 2156, 144781020, 144092372, 143506828, 143418748, 143418760, 0, 33807941, 151114608, 0, 239,
        listOf(
            3286956306L, 1431732461L, 1761244873L, 3457059880L, 3120268711L,
            2956445871L, 1696729239L, 790436042L, 2228713793L,
        ),
        setOf(2, 3, 5),
        listOf(58),
        HealWarp(143310520, 143310356, 143557288, 50349392, mapOf(15 to 11, 58 to 22), 0, 12, 13),
        moveField = 13,
        eggField = 45,
    ),
    pc = PcFns(143418912, 63, 145004856, 143654109, listOf(2035203133L, 1680635997L)),
    bagActions = false,
)

/**
 * Built from FIELD_ITEMS_EPSILON_EMERALD through nested copies that override addresses and CRCs at
 * each level; each !! throws during initialization if the base lacks a party, fly set or heal
 * warp, and the base must be declared first.
 */
val FIELD_ITEMS_EPSILON_EMERALD_V1_0_3: FieldItemFns = FIELD_ITEMS_EPSILON_EMERALD.copy(
    varGet = 143441260,
    varSet = 143441316,
    fieldControlsLocked = 143418844,
    party = FIELD_ITEMS_EPSILON_EMERALD.party!!.copy(
        getMonData = 143182228,
        setMonData = 143184996,
        codeCrcs = listOf(3724556689L, 2295409629L),
    ),
    fly = FIELD_ITEMS_EPSILON_EMERALD.fly!!.copy(
        flagGet = 143441592,
        setUpFieldMoveFly = 144781108,
        getMapsecType = 144092500,
        fadeScreen = 143506924,
        lockControls = 143418820,
        unlockControls = 143418832,
        destinations = 151116764,
        codeCrcs = listOf(
            3286956306L, 1924903576L, 1898783915L, 3457059880L, 3120268711L,
            2956445871L, 420944978L, 790436042L, 1281775837L,
        ),
        healWarp = FIELD_ITEMS_EPSILON_EMERALD.fly!!.healWarp!!.copy(
            toHealLocation = 143310540,
            toMapWarp = 143310376,
            returnToField = 143557348,
        ),
    ),
    pc = PcFns(143418984, 63, 145005720, 143654149, listOf(2035203133L, 4093384824L)),
)

/**
 * Its heal warp has an empty map and -1, 0, 0 for its last three values, as the other empty-map
 * heal warps here do.
 */
val FIELD_ITEMS_LAZARUS: FieldItemFns = FieldItemFns(
    135349828, 135349976, 0, 0, 136360472, 16417, 0,
    listOf(2933588048L, 3338426589L, 1979134225L),
    PartyItemFns(
        136064852, 136066768, null, 0, 0, 33667424, 33667421, 33816560, 0,
        emptySet(),
        listOf(3332756522L, 4066410827L),
    ),
    fly = FlyFns(
        135350432, 2156, 135905472, 136303368, 135549120, 136360448, 136360460, 0, 33666693, 147736476, 0, 122,
        listOf(
            1843978047L, 1977872302L, 3394781500L, 1331877772L, 2186027169L,
            1035419935L, 3158968426L, 113024298L, 3905720871L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(135852216, 135852096, 135455952, 50345576, emptyMap(), -1, 0, 0),
        moveField = 20,
        eggField = 52,
    ),
    flight = FLIGHT_LAZARUS,
    pc = PcFns(136360624, 63, 136891380, 136139993, listOf(370283016L, 3697459463L)),
    bagActions = false,
)

/**
 * Same shape as FIELD_ITEMS_IMPERIUM, with its own addresses and CRCs.
 */
val FIELD_ITEMS_SEAGLASS: FieldItemFns = FieldItemFns(
    135319812, 135319960, 0, 0, 136246524, 16417, 0,
    listOf(2933588048L, 3338426589L, 1881929238L),
    PartyItemFns(
        135959624, 135961536, null, 0, 0, 33659936, 33659933, 33816560, 0,
        emptySet(),
        listOf(3332756522L, 4066410827L),
    ),
    fly = FlyFns(
        135320412, 2156, 135809284, 136186924, 135498352, 136246500, 136246512, 0, 33659245, 144005192, 0, 50,
        listOf(
            2982768725L, 812379447L, 3865646998L, 2639709452L, 3097490225L,
            124031631L, 1626171230L, 766045627L, 2418626786L,
        ),
        setOf(2, 4),
        listOf(58),
        HealWarp(135759232, 135759112, 135420880, 50352572, mapOf(15 to 11, 58 to 22), 0, 12, 13),
        moveField = 20,
        eggField = 52,
    ),
    flight = FLIGHT_SEAGLASS,
    pc = PcFns(136246680, 63, 136764776, 136033249, listOf(370283016L, 2979299844L)),
    bagActions = false,
)

/**
 * Passes no pc argument, so its PC set is whatever FieldItemFns defaults to.
 */
val FIELD_ITEMS_TMT2: FieldItemFns = FieldItemFns(
    135317120, 135317260, 0, 0, 136168148, 16417, 0,
    listOf(1824179152L, 1909874861L, 863242914L),
    PartyItemFns(
        135890124, 135893588, null, 0, 0, 33762452, 33761045, 33816560, 0,
        emptySet(),
        listOf(1617446357L, 3257470461L),
    ),
    fly = FlyFns(
        135317716, 2156, 135761860, 136106264, 135495536, 136168124, 136168136, 0, 33760309, 148967160, 0, 50,
        listOf(
            2379186913L, 3186446232L, 1073484507L, 2816465507L, 3423744241L,
            1122782088L, 3114368179L, 2564875096L, 2673564468L,
        ),
        setOf(2, 4),
        listOf(58, 73),
        HealWarp(135739696, 135739552, 135436944, 50354132, mapOf(15 to 11, 58 to 22, 73 to 21), 0, 12, 13),
        moveField = 20,
        eggField = 52,
    ),
    flight = FLIGHT_TMT2,
    bagActions = false,
)

/**
 * The fly set lists 22 ids and its heal warp maps each of them, plus 15, to another id.
 */
val FIELD_ITEMS_ROWE: FieldItemFns = FieldItemFns(
    135139132, 135139188, 0, 0, 135107636, 16417, 0,
    listOf(756305961L, 1418728564L, 3465683141L),
    PartyItemFns(
        134852444, 134854012, null, 0, 0, 33706280, 33706277, 33816560, 0,
        emptySet(),
        listOf(3501650793L, 2828577712L),
    ),
    fly = FlyFns(
        135139516, 3292, 136417080, 135771084, 135210456, 135107612, 135107624, 0, 33810301, 150814176, 0, 50,
        listOf(
            2020808305L, 1221335419L, 3573756458L, 1551538127L, 3714408626L,
            3567857082L, 762067426L, 2756924513L, 1606877530L,
        ),
        setOf(2, 4),
        listOf(56, 58, 73, 88, 89, 90, 91, 92, 93, 94, 95, 96, 98, 137, 143, 144, 145, 146, 147, 148, 149, 157),
        HealWarp(
            135015672, 135015228, 135259532, 50350848,
            mapOf(
                15 to 11, 56 to 57, 58 to 22, 73 to 21, 88 to 58, 89 to 59, 90 to 60, 91 to 61,
                92 to 64, 93 to 63, 94 to 65, 95 to 66, 96 to 67, 98 to 62, 137 to 12, 143 to 69,
                144 to 70, 145 to 71, 146 to 72, 147 to 73, 148 to 75, 149 to 74, 157 to 76,
            ),
            0, 12, 13,
        ),
        moveField = 13,
        eggField = 45,
    ),
    flight = FLIGHT_ROWE,
    pc = PcFns(135107904, 63, 136660448, 135358977, listOf(330537756L, 1409010445L)),
    bagActions = false,
)

/**
 * Two builds share this game code; fieldItemsCandidatesForGame offers both, and this one differs
 * from FIELD_ITEMS_MARIOMON_V1_5_2 only in addresses and CRCs.
 */
val FIELD_ITEMS_MARIOMON_V1_5: FieldItemFns = FieldItemFns(
    135020588, 135020644, 0, 0, 134999300, 16417, 0,
    listOf(756305961L, 1418728564L, 1401066484L),
    PartyItemFns(
        134783680, 134785632, null, 0, 0, 33706328, 33706325, 33816560, 0,
        emptySet(),
        listOf(1361786546L, 4145136324L),
    ),
    fly = FlyFns(
        135020908, 2156, 136023132, 135616740, 135082132, 134999276, 134999288, 0, 33810873, 142832996, 0, 168,
        listOf(
            2020808305L, 2908461113L, 3060141078L, 58853865L, 4085770350L,
            4199261542L, 2659706582L, 790436042L, 2239171968L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(134909112, 134908948, 135132328, 50351056, mapOf(15 to 35, 73 to 21, 88 to 32, 94 to 27), -1, 0, 0),
        moveField = 15,
        eggField = 47,
    ),
    flight = FLIGHT_MARIOMON_V1_5,
    pc = PcFns(134999440, 63, 136443756, 135201353, listOf(4013332666L, 3024198451L)),
    bagActions = false,
)

/**
 * Second candidate for the same code, kept in step with FIELD_ITEMS_MARIOMON_V1_5 field by field.
 */
val FIELD_ITEMS_MARIOMON_V1_5_2: FieldItemFns = FieldItemFns(
    135020812, 135020868, 0, 0, 134999524, 16417, 0,
    listOf(756305961L, 1418728564L, 1401066484L),
    PartyItemFns(
        134783876, 134785828, null, 0, 0, 33706328, 33706325, 33816560, 0,
        emptySet(),
        listOf(3626911961L, 2078907428L),
    ),
    fly = FlyFns(
        135021132, 2156, 136023516, 135617020, 135082356, 134999500, 134999512, 0, 33810873, 142834200, 0, 168,
        listOf(
            2020808305L, 906131332L, 1284821491L, 58853865L, 4085770350L,
            4199261542L, 400829266L, 790436042L, 2100115465L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(134909324, 134909160, 135132596, 50351056, mapOf(15 to 35, 73 to 21, 88 to 32, 94 to 27), -1, 0, 0),
        moveField = 15,
        eggField = 47,
    ),
    flight = FLIGHT_MARIOMON_V1_5_2,
    pc = PcFns(134999664, 63, 136444220, 135201633, listOf(4013332666L, 596769558L)),
    bagActions = false,
)

/**
 * First of four builds offered together as candidates; the ES and V1 tables below share its shape
 * and differ in addresses and CRCs.
 */
val FIELD_ITEMS_QUETZAL: FieldItemFns = FieldItemFns(
    135141972, 135142028, 0, 0, 135117120, 16417, 0,
    listOf(1578718702L, 2537693948L, 3921580806L),
    PartyItemFns(
        134859220, 134861156, null, 0, 0, 33699276, 33699273, 33816560, 0,
        emptySet(),
        listOf(1477140496L, 3546513247L),
    ),
    fly = FlyFns(
        136920236, 217, 136488588, 135838064, 135250796, 135117096, 135117108, 0, 33810949, 153268680, 0, 50,
        listOf(
            54069709L, 2203734615L, 3045889239L, 1551538127L, 397337899L,
            509782051L, 4228862288L, 790436042L, 565201896L,
        ),
        setOf(2, 4),
        listOf(58, 73),
        HealWarp(134999532, 134999336, 135332368, 50353600, mapOf(0 to 12, 15 to 11, 58 to 22, 73 to 21), -1, 0, 0),
        moveField = 13,
        eggField = 45,
    ),
    flight = FLIGHT_QUETZAL,
    pc = PcFns(135117260, 63, 137020268, 135284417, listOf(4013332666L, 369363869L)),
    bagActions = false,
)

/**
 * Offered alone when activeNativeConfig is NATIVE_QUETZAL_DE_V1; its PC set carries a
 * NativePcMenu, with 0 in the address fields used by the other PC sets.
 */
private val FIELD_ITEMS_QUETZAL_DE_V1_PC: FieldItemFns = FieldItemFns(
    0, 0, 0, 0, 135127732, 0, 0,
    listOf(3921580806L),
    pc = PcFns(
        0, 0, 0, 135421953,
        listOf(2597069484L, 1353615088L, 1666255761L, 3598391153L),
        nativeMenu = NativePcMenu(50341476, 135014793, 50342553, 33787079, 135013661, 134872013),
    ),
    bagActions = false,
)

/**
 * Candidate alongside FIELD_ITEMS_QUETZAL; the first code CRCs match and later ones differ.
 */
val FIELD_ITEMS_QUETZAL_ES: FieldItemFns = FieldItemFns(
    135141996, 135142052, 0, 0, 135117144, 16417, 0,
    listOf(1578718702L, 2537693948L, 3921580806L),
    PartyItemFns(
        134859184, 134861120, null, 0, 0, 33699276, 33699273, 33816560, 0,
        emptySet(),
        listOf(2771983947L, 1748307082L),
    ),
    fly = FlyFns(
        136919792, 217, 136488356, 135837784, 135250820, 135117120, 135117132, 0, 33810949, 153281604, 0, 50,
        listOf(
            54069709L, 4013282448L, 3045889239L, 1551538127L, 397337899L,
            509782051L, 619839263L, 790436042L, 2233660173L,
        ),
        setOf(2, 4),
        listOf(58, 73),
        HealWarp(134999520, 134999324, 135332392, 50353600, mapOf(0 to 12, 15 to 11, 58 to 22, 73 to 21), -1, 0, 0),
        moveField = 13,
        eggField = 45,
    ),
    flight = FLIGHT_QUETZAL_ES,
    pc = PcFns(135117284, 63, 137019852, 135284441, listOf(4013332666L, 3815031346L)),
    bagActions = false,
)

/**
 * Third of the four candidates, with all addresses moved from the earlier two.
 */
val FIELD_ITEMS_QUETZAL_V1: FieldItemFns = FieldItemFns(
    135152984, 135153040, 0, 0, 135127732, 16417, 0,
    listOf(1578718702L, 2537693948L, 3921580806L),
    PartyItemFns(
        134867688, 134869624, null, 0, 0, 33699276, 33699273, 33816560, 0,
        emptySet(),
        listOf(2386024413L, 817323006L),
    ),
    fly = FlyFns(
        136976028, 217, 136537432, 135883328, 135262396, 135127708, 135127720, 0, 33810949, 153311056, 0, 50,
        listOf(
            1866423240L, 3805745641L, 362432741L, 1551538127L, 397337899L,
            509782051L, 260434217L, 790436042L, 2421352157L,
        ),
        setOf(2, 4),
        listOf(58, 73),
        HealWarp(135009068, 135008872, 135344904, 50353600, mapOf(0 to 12, 15 to 11, 58 to 22, 73 to 21), -1, 0, 0),
        moveField = 13,
        eggField = 45,
    ),
    flight = FLIGHT_QUETZAL_V1,
    pc = PcFns(135127872, 63, 137098396, 135296269, listOf(4013332666L, 2311033080L)),
    bagActions = false,
)

/**
 * Fourth candidate, paired with FIELD_ITEMS_QUETZAL_V1 the way FIELD_ITEMS_QUETZAL_ES is paired
 * with FIELD_ITEMS_QUETZAL.
 */
val FIELD_ITEMS_QUETZAL_ES_V1: FieldItemFns = FieldItemFns(
    135153008, 135153064, 0, 0, 135127756, 16417, 0,
    listOf(1578718702L, 2537693948L, 3921580806L),
    PartyItemFns(
        134867652, 134869588, null, 0, 0, 33699276, 33699273, 33816560, 0,
        emptySet(),
        listOf(3010660722L, 410863628L),
    ),
    fly = FlyFns(
        136975688, 217, 136537304, 135883152, 135262420, 135127732, 135127744, 0, 33810949, 153324052, 0, 50,
        listOf(
            1866423240L, 2115530435L, 362432741L, 1551538127L, 397337899L,
            509782051L, 54871717L, 790436042L, 1038666215L,
        ),
        setOf(2, 4),
        listOf(58, 73),
        HealWarp(135009056, 135008860, 135344928, 50353600, mapOf(0 to 12, 15 to 11, 58 to 22, 73 to 21), -1, 0, 0),
        moveField = 13,
        eggField = 45,
    ),
    flight = FLIGHT_QUETZAL_ES_V1,
    pc = PcFns(135127896, 63, 137098068, 135296293, listOf(4013332666L, 1971208461L)),
    bagActions = false,
)

/**
 * Sets lastRepelVar, so useFieldItem and refillRepel also record the used item id, and
 * repelLureBit, which refillRepel's totals must stay below; the party half names its mail field as
 * 96.
 */
val FIELD_ITEMS_SOULGOLD: FieldItemFns = FieldItemFns(
    135479096, 135479244, 135831432, 135834332, 136537048, 16417, 141893792,
    listOf(2933588048L, 3338426589L, 1034894867L, 4182213226L, 1103743902L),
    PartyItemFns(
        136238864, 136240488, null, 0, 0, 33787932, 33787349, 33816560, 0,
        emptySet(),
        listOf(3664757629L, 2103977547L),
        mailField = 96,
    ),
    fly = FlyFns(
        135617416, 0, 136127364, 136458340, 135665788, 136537016, 136537036, 0, 33787181, 150172556, 0, 313,
        listOf(
            4063785507L, 648744893L, 362087179L, 423985355L, 1237615938L,
            283632794L, 3233679099L, 2578635206L, 1786005773L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(136040836, 136040704, 135602668, 50348224, emptyMap(), -1, 0, 0),
        moveField = 21,
        eggField = 55,
    ),
    flight = FLIGHT_SOULGOLD,
    paramOff = 9,
    lastRepelVar = 16573,
    pc = PcFns(136537212, 71, 137172996, 136341557, listOf(3021816137L, 1856270754L)),
    bagActions = false,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
)

/**
 * Candidate build sharing the game code with FIELD_ITEMS_SOULGOLD; its top-level CRCs match while
 * its addresses all move.
 */
val FIELD_ITEMS_SOULGOLD_V1_2: FieldItemFns = FieldItemFns(
    135480940, 135481088, 135833236, 135836136, 136539320, 16417, 141899828,
    listOf(2933588048L, 3338426589L, 1034894867L, 4182213226L, 1103743902L),
    PartyItemFns(
        136241984, 136243608, null, 0, 0, 33787940, 33787357, 33816560, 0,
        emptySet(),
        listOf(2584520110L, 2103977547L),
        mailField = 96,
    ),
    fly = FlyFns(
        135619128, 0, 136130604, 136460604, 135667496, 136539288, 136539308, 0, 33787189, 150217944, 0, 313,
        listOf(
            1810276884L, 648744893L, 1921575600L, 423985355L, 3433614503L,
            283632794L, 2053065707L, 1543958825L, 559795754L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(136043384, 136043252, 135603992, 50348224, emptyMap(), -1, 0, 0),
        moveField = 21,
        eggField = 55,
    ),
    flight = FLIGHT_SOULGOLD_V1_2,
    paramOff = 9,
    lastRepelVar = 16573,
    pc = PcFns(136539484, 71, 137175236, 136343861, listOf(3021816137L, 3470011339L)),
    bagActions = false,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
)

/**
 * Differs from FIELD_ITEMS_SOULGOLD_V1_2 in addresses and some fly CRCs; its party CRCs match that
 * table's.
 */
val FIELD_ITEMS_SOULGOLD_V1_2B: FieldItemFns = FieldItemFns(
    135480924, 135481072, 135833220, 135836120, 136539168, 16417, 141899676,
    listOf(2933588048L, 3338426589L, 1034894867L, 4182213226L, 1103743902L),
    PartyItemFns(
        136241876, 136243500, null, 0, 0, 33787940, 33787357, 33816560, 0,
        emptySet(),
        listOf(2584520110L, 2103977547L),
        mailField = 96,
    ),
    fly = FlyFns(
        135619112, 0, 136130496, 136460452, 135667480, 136539136, 136539156, 0, 33787189, 150217780, 0, 313,
        listOf(
            1810276884L, 648744893L, 776268473L, 423985355L, 1514634336L,
            283632794L, 549099299L, 1543958825L, 3838609453L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(136043276, 136043144, 135603976, 50348224, emptyMap(), -1, 0, 0),
        moveField = 21,
        eggField = 55,
    ),
    flight = FLIGHT_SOULGOLD_V1_2B,
    paramOff = 9,
    lastRepelVar = 16573,
    pc = PcFns(136539332, 71, 137175084, 136343709, listOf(3021816137L, 3470011339L)),
    bagActions = false,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
)

/**
 * Takes the field-lock address and PC set from FIELD_ITEMS_SOULGOLD_V1_2B, which must be declared
 * above it; pc?.copy leaves pc null if that table has none.
 */
private val FIELD_ITEMS_SOULGOLD_DE_PC: FieldItemFns = FieldItemFns(
    0, 0, 0, 0, FIELD_ITEMS_SOULGOLD_V1_2B.fieldControlsLocked, 0, 0,
    listOf(1103743902L),
    pc = FIELD_ITEMS_SOULGOLD_V1_2B.pc?.copy(nativeUi = true),
    bagActions = false,
    repelItems = emptySet(),
)

/**
 * Another candidate under the same code, with the same party CRCs as V1_2 and V1_2B.
 */
val FIELD_ITEMS_SOULGOLD_V1_2C: FieldItemFns = FieldItemFns(
    135481032, 135481180, 135833328, 135836228, 136539416, 16417, 141900072,
    listOf(2933588048L, 3338426589L, 1034894867L, 4182213226L, 1103743902L),
    PartyItemFns(
        136242080, 136243704, null, 0, 0, 33787940, 33787357, 33816560, 0,
        emptySet(),
        listOf(2584520110L, 2103977547L),
        mailField = 96,
    ),
    fly = FlyFns(
        135619220, 0, 136130700, 136460700, 135667588, 136539384, 136539404, 0, 33787189, 150218188, 0, 313,
        listOf(
            1810276884L, 648744893L, 1086228530L, 423985355L, 3807905063L,
            283632794L, 3395426747L, 1543958825L, 2590023255L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(136043480, 136043348, 135604084, 50348224, emptyMap(), -1, 0, 0),
        moveField = 21,
        eggField = 55,
    ),
    flight = FLIGHT_SOULGOLD_V1_2C,
    paramOff = 9,
    lastRepelVar = 16573,
    pc = PcFns(136539580, 71, 137175332, 136343957, listOf(3021816137L, 3470011339L)),
    bagActions = false,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
)

/**
 * Last candidate in the list built by fieldItemsCandidatesForGame.
 */
val FIELD_ITEMS_SOULGOLD_V1_2_1: FieldItemFns = FieldItemFns(
    135490448, 135490596, 135844184, 135847084, 136559456, 16417, 141931360,
    listOf(2933588048L, 3338426589L, 1034894867L, 4182213226L, 1103743902L),
    PartyItemFns(
        136255304, 136256808, null, 0, 0, 33787496, 33786909, 33816560, 0,
        emptySet(),
        listOf(2582228984L, 779307676L),
        mailField = 96,
    ),
    fly = FlyFns(
        135628688, 0, 136142540, 136478844, 135676852, 136559424, 136559444, 0, 33786741, 150265420, 0, 313,
        listOf(
            1937323216L, 648744893L, 1627964757L, 423985355L, 1877131013L,
            283632794L, 2937577865L, 3282032038L, 825853971L,
        ),
        setOf(2, 4),
        emptyList(),
        HealWarp(136055364, 136055232, 135613552, 50348224, emptyMap(), -1, 0, 0),
        moveField = 21,
        eggField = 55,
    ),
    flight = FLIGHT_SOULGOLD_V1_2_1,
    paramOff = 9,
    lastRepelVar = 16573,
    pc = PcFns(136559620, 71, 137197508, 136377145, listOf(3021816137L, 2451960255L)),
    bagActions = false,
    repelItems = SOULGOLD_REPEL_ITEMS,
    repelLureBit = 32768,
)

/** Every function the item support calls, party half included, has to hash to its recorded CRC. */
fun fieldItemCodeMatches(fns: FieldItemFns, readRom: (Long, Int) -> ByteArray): Boolean {
    // Each function address is paired with the CRC at the same index; zip stops at the shorter
    // list, so entries beyond it on either side are not hashed.
    val party = fns.party
    // The party pairs are appended when there is a party, so such a table matches only when both
    // halves do.
    val pairs = fns.functions.zip(fns.codeCrcs) +
        (party?.let { it.functions.zip(it.codeCrcs) } ?: emptyList())
    // Hashes 32 bytes at each address with CRC-32; all() over an empty list is true, so a table
    // with no CRCs always matches.
    return pairs.all { (addr, crc) -> crc32(readRom(addr, 32)) == crc }
}

/** Mail can only be moved to the PC on a box-swap config whose save layout is known. */
fun mailboxFor(fns: FieldItemFns, cfg: NativeConfig?, kind: GameKind?): MailboxLayout? {
    // No mailbox unless a native config is given and boxSwapFor yields a value for it.
    if (cfg == null || boxSwapFor(fns, cfg) == null) {
        return null
    }
    // Only two kinds have a known mailbox offset; any other kind, null included, returns null from
    // inside the when.
    val mailOff = when (kind) {
        GameKind.EMERALD -> MAIL_OFF_EMERALD
        GameKind.FIRERED -> MAIL_OFF_FIRERED
        else -> return null
    }
    // staticSaveBlocks tells takeMailToPc whether saveBlock1Ptr is the block itself or the address
    // of a pointer to it.
    return MailboxLayout(cfg.saveBlock1Ptr, cfg.staticSaveBlocks, mailOff)
}

/** The FireRed rev0 port with a hack's item table and pockets swapped in. */
private fun fireRedVariant(
    items: Long,
    unholdablePockets: Set<Int> = setOf(2, 4),
): FieldItemFns? = FIELD_ITEMS_PORTS["BPRE0"]?.let { fns ->
    val party = requireNotNull(fns.party)
    // Copies the BPRE0 port with the given item table address, an item count of 768 and the given
    // pockets, then applies u16Mapsecs; requireNotNull throws if the port has no party, and the
    // result is null only when no BPRE0 port exists.
    u16Mapsecs(
        fns.copy(
            items = items,
            party = party.copy(
                itemCount = 768,
                unholdablePockets = unholdablePockets,
            ),
        ),
    )
}

/**
 * PUVV is tested before cfg, so it gets its flight set even without a native config; the other
 * cases compare by identity (===), so only these exact config objects match, not equal copies.
 */
private fun fireRedHackFlight(gameCode: String, cfg: NativeConfig?): FlightFns? = when {
    gameCode == "PUVV" -> FLIGHT_ULTRA_VIOLET
    cfg == null -> null
    cfg === NATIVE_GHOST_GREY || cfg === NATIVE_GHOST_GREY_V1_0_1 -> FLIGHT_GHOST_GREY
    cfg === NATIVE_LETS_GO_PIKACHU || cfg === NATIVE_LETS_GO_EEVEE -> FLIGHT_LETS_GO
    cfg === NATIVE_ROCKET_EDITION -> FLIGHT_ROCKET_EDITION
    cfg === NATIVE_ASH_GRAY -> FLIGHT_ASH_GRAY
    else -> null
}

/**
 * Only the fly set changes, gaining an alternative CRC for its getMapsecType check; a table
 * without fly passes through unchanged.
 */
private fun u16Mapsecs(fns: FieldItemFns): FieldItemFns =
    fns.copy(
        fly = fns.fly?.copy(getMapsecTypeAltCrc = 2063537802L),
    )

/**
 * A configured table wins outright; otherwise the table is looked up by kind, game code and
 * revision.
 */
fun fieldItemsForGame(
    kind: GameKind?,
    gameCode: String,
    revision: Int,
    configured: FieldItemFns? = null,
): FieldItemFns? = configured ?: fieldItemsByKind(kind, gameCode, revision)

/**
 * Besides its arguments this reads emeraldLegacy, romGameCode, activeNativeConfig and
 * amethystV141, so the same call can return a different table after any of them changes.
 */
private fun fieldItemsByKind(kind: GameKind?, gameCode: String, revision: Int): FieldItemFns? {
    return when (kind) {
        GameKind.EMERALD ->
            if (emeraldLegacy) {
                // Legacy mode serves only BPEE; any other code gives null.
                gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_EMERALD_LEGACY }
            } else {
                fieldItemsFor(gameCode, revision)?.let {
                    // EMERALD_KAIZO keeps the looked-up table but swaps its flight set and turns
                    // classicFly off.
                    if (romGameCode == "EMERALD_KAIZO") {
                        it.copy(flight = FLIGHT_EMERALD_KAIZO, classicFly = false)
                    } else {
                        it
                    }
                }
            }

        GameKind.FIRERED -> {
            // This config gets no field items at all, before any lookup is made.
            if (activeNativeConfig === NATIVE_CRYSTAL_ADVANCE_REDUX) {
                return null
            }
            val base = when {
                // PUVV uses the BPRE0 port whatever the revision; other codes go through
                // fieldItemsFor, and a null base ends the branch with null.
                gameCode == "PUVV" -> FIELD_ITEMS_PORTS["BPRE0"]
                else -> fieldItemsFor(gameCode, revision)
            } ?: return null
            // A flight set from fireRedHackFlight replaces the base one when there is one;
            // otherwise the base is returned as it is.
            fireRedHackFlight(gameCode, activeNativeConfig)
                ?.let { base.copy(flight = it) }
                ?: base
        }

        // Most hack kinds below accept only the one base game code they were matched to and return
        // null for any other.
        GameKind.GLAZED -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_GLAZED }
        GameKind.ORANGE_ISLANDS ->
            if (gameCode == "BPRE" && revision == 0) {
                // Only revision 0 of BPRE qualifies, and it gets the u16Mapsecs fly CRC plus its
                // own flight set.
                FIELD_ITEMS_PORTS["BPRE0"]?.let { u16Mapsecs(it).copy(flight = FLIGHT_ORANGE_ISLANDS) }
            } else {
                null
            }

        GameKind.HEART_AND_SOUL -> when {
            gameCode != "BPEE" -> null
            // The DE config gets the PC-only table; any other config with BPEE gets the full one.
            activeNativeConfig === NATIVE_HEART_AND_SOUL_DE -> FIELD_ITEMS_HEART_AND_SOUL_DE_PC
            else -> FIELD_ITEMS_HEART_AND_SOUL
        }
        GameKind.GEN3_EVOLVED -> {
            // Only this one config object gets a table; otherwise the kind has none.
            if (gameCode == "BPRE" && activeNativeConfig === NATIVE_GEN3_EVOLVED_V1_0_0) FIELD_ITEMS_GEN3_EVOLVED_V1_0_0_PC
            else null
        }
        GameKind.IMPERIUM -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_IMPERIUM }
        GameKind.LAZARUS -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_LAZARUS }
        GameKind.EMERALD_SEAGLASS -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_SEAGLASS }
        GameKind.TMT2 -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_TMT2 }
        GameKind.ROWE -> gameCode.takeIf { it == "BPEE" }?.let { FIELD_ITEMS_ROWE }
        // Each fireRedVariant kind passes its own item table address; this one also rewrites fly
        // through flyUnbound, and every one of them is null when the BPRE0 port is missing.
        GameKind.UNBOUND -> fireRedVariant(143090176)?.let { fns ->
            fns.copy(
                fly = fns.fly?.let { flyUnbound(it) },
                flight = FLIGHT_UNBOUND,
            )
        }
        // Same item table address as SWORD_SHIELD, but with the default unholdable pockets 2 and
        // 4.
        GameKind.RADICAL_RED -> fireRedVariant(154927104)?.copy(flight = FLIGHT_RADICAL_RED)
        GameKind.ODYSSEY -> fireRedVariant(138260520)?.copy(flight = FLIGHT_ODYSSEY)
        GameKind.GAIA -> fireRedVariant(138260520)?.copy(flight = FLIGHT_GAIA)
        // The flight set is chosen by config identity first, then by the amethystV141 flag, else
        // the default one.
        GameKind.AMETHYST -> fireRedVariant(141744908)?.copy(
            flight = if (activeNativeConfig === NATIVE_AMETHYST_V1_4_3) {
                FLIGHT_AMETHYST_V143
            } else if (amethystV141) {
                FLIGHT_AMETHYST_V141
            } else {
                FLIGHT_AMETHYST
            },
        )
        // The only variant here that overrides the unholdable pockets, leaving just pocket 4
        // unholdable.
        GameKind.SWORD_SHIELD -> fireRedVariant(154927104, setOf(4))?.copy(flight = FLIGHT_SWORD_SHIELD)
        GameKind.GS_CHRONICLES -> fireRedVariant(150405120)?.copy(flight = FLIGHT_GS_CHRONICLES)
        else -> null
    }
}

/** Games shipped in several builds under one game code list every build; detection keeps whichever matches. */
fun fieldItemsCandidatesForGame(
    kind: GameKind?,
    gameCode: String,
    revision: Int,
    configured: FieldItemFns? = null,
): List<FieldItemFns> {
    // For these three kinds the configured table is ignored and a fixed list is returned; every
    // other kind yields zero or one table from fieldItemsForGame.
    return when (kind) {
        GameKind.MARIOMON -> when (gameCode) {
            "BPEE" -> listOf(FIELD_ITEMS_MARIOMON_V1_5, FIELD_ITEMS_MARIOMON_V1_5_2)
            else -> emptyList()
        }
        GameKind.QUETZAL -> when {
            gameCode != "BPEE" -> emptyList()
            // This config narrows the candidates to the single PC-only table.
            activeNativeConfig === NATIVE_QUETZAL_DE_V1 -> listOf(FIELD_ITEMS_QUETZAL_DE_V1_PC)
            else -> listOf(
                FIELD_ITEMS_QUETZAL, FIELD_ITEMS_QUETZAL_ES,
                FIELD_ITEMS_QUETZAL_V1, FIELD_ITEMS_QUETZAL_ES_V1,
            )
        }
        GameKind.SOULGOLD -> when {
            gameCode != "BPEE" -> emptyList()
            // Same pattern: the DE alpha config gets only the PC-only table, otherwise all five
            // builds are candidates.
            activeNativeConfig === NATIVE_SOULGOLD_V1_2_DE_ALPHA1 -> listOf(FIELD_ITEMS_SOULGOLD_DE_PC)
            else -> listOf(
                FIELD_ITEMS_SOULGOLD, FIELD_ITEMS_SOULGOLD_V1_2, FIELD_ITEMS_SOULGOLD_V1_2B,
                FIELD_ITEMS_SOULGOLD_V1_2C, FIELD_ITEMS_SOULGOLD_V1_2_1,
            )
        }
        else -> listOfNotNull(fieldItemsForGame(kind, gameCode, revision, configured))
    }
}

/**
 * Built-in tables come first; any case that yields null falls through to FIELD_ITEMS_PORTS keyed
 * by code plus revision, so BPRE with revision 0 looks up "BPRE0" and AXPE with revision 0 looks
 * up "AXPE0". BPEE always yields FIELD_ITEMS_EMERALD, so the port map is never consulted for it.
 */
fun fieldItemsFor(gameCode: String, revision: Int): FieldItemFns? = when (gameCode) {
    "AXPE" -> FIELD_ITEMS_SAPPHIRE.takeIf { revision == 1 || revision == 2 }
    "AXVE" -> FIELD_ITEMS_RUBY.takeIf { revision == 1 || revision == 2 }
    "BPEE" -> FIELD_ITEMS_EMERALD
    "BPGE" -> when (revision) {
        0 -> FIELD_ITEMS_LEAFGREEN_REV0
        1 -> FIELD_ITEMS_LEAFGREEN_REV1
        else -> null
    }
    "BPRE" -> FIELD_ITEMS_FIRERED_REV1.takeIf { revision == 1 }
    else -> null
} ?: FIELD_ITEMS_PORTS[gameCode + revision]

/**
 * Same as the three-argument form with no mailbox, so a support built this way can't move Mail to
 * the PC.
 */
fun fieldItemSupport(fns: FieldItemFns, read: (Long, Int) -> ByteArray): FieldItemSupport? =
    fieldItemSupport(fns, read, null)

fun fieldItemSupport(fns: FieldItemFns, read: (Long, Int) -> ByteArray, mailbox: MailboxLayout?): FieldItemSupport? {
    // A table whose routines don't hash right gives no support at all, not a reduced one.
    if (!fieldItemCodeMatches(fns, read)) {
        return null
    }
    val party = fns.party
    // No party: no holdable items, repels only when bagActions is on, no fly or flight; only the
    // PC is checked.
    if (party == null) {
        val usable = if (fns.bagActions) fns.repelItems else emptySet()
        val pc = fns.pc
        return FieldItemSupport(fns, emptySet(), usable, false, false, pc != null && pcCodeMatches(pc, read))
    }
    val fly = fns.fly
    val flyOk = fly != null && flyCodeMatches(fly, read)
    val pc = fns.pc
    val pcOk = pc != null && pcCodeMatches(pc, read)
    val flight = fns.flight
    // flightOk starts from flyOk, so a flight set counts only when fly matched as well.
    val flightOk = flyOk && flight != null && flightCodeMatches(flight, read)
    if (!fns.bagActions) {
        // Without bag actions only a hack's own repels are offered, and only when its bag calls are known.
        val repels = if (fns.repelItems != REPEL_ITEMS && fns.checkBagHasItem != 0L &&
            fns.removeBagItem != 0L && fns.items != 0L
        ) {
            fns.repelItems
        } else {
            emptySet()
        }
        // The mailbox is not passed on this path, so such a support never moves Mail.
        return FieldItemSupport(fns, emptySet(), repels, flyOk, flightOk, pcOk)
    }
    // Reads itemCount entries of itemSize bytes each, id 0 included, as one block; holdableItems
    // and usableItems index it by id * itemSize.
    val items = read(fns.items, party.itemCount * fns.itemSize)
    return FieldItemSupport(fns, holdableItems(fns, items), usableItems(fns, items), flyOk, flightOk, pcOk, mailbox)
}

fun holdableItems(fns: FieldItemFns, items: ByteArray): Set<Int> {
    val party = fns.party ?: return emptySet()
    val packed = fns.itemPackedPocketOff
    // Id 0 is skipped and ids run up to itemCount - 1.
    return (1 until party.itemCount).filterTo(mutableSetOf()) { id ->
        val offset = id * fns.itemSize
        // An entry past the end of a short read counts as not holdable rather than throwing, and
        // Mail ids are never holdable here.
        if (offset + fns.itemSize > items.size || id in party.mail) return@filterTo false
        // (importance, pocket), either from one packed byte or from two separate fields.
        val state = if (packed != null) {
            // Packed byte: importance in bits 0-1, pocket in bits 3-7; 0x18 gives importance 0 and
            // pocket 3, while 0x2A gives importance 2 and pocket 5.
            val b = items[offset + packed]
            (b.toInt() and 3) to (((b.toInt() and 0xFF) ushr 3) and 31)
        } else {
            // The sign of the importance byte doesn't affect the == 0 test below; the pocket is
            // read unsigned so it compares with the pocket set.
            items[offset + fns.itemImportanceOff].toInt() to
                (items[offset + fns.itemPocketOff].toInt() and 0xFF)
        }
        // Holdable means importance 0 and a pocket not listed in unholdablePockets.
        state.first == 0 && state.second !in party.unholdablePockets
    }
}

/** With known field-use functions, an item only counts when its table entry points at one of them. */
fun usableItems(fns: FieldItemFns, items: ByteArray): Set<Int> {
    // Without a party only the repel items are returned, unfiltered by the table.
    val party = fns.party ?: return fns.repelItems
    val ids = party.usable + fns.repelItems
    // Tables without patch sites keep their usable and repel sets as they stand.
    if (party.patchSites.isEmpty()) {
        return ids
    }
    return ids.filter { id ->
        val off = id * fns.itemSize + fns.itemFieldUseOff
        // Bit 0 is cleared before the lookup, so a stored 135272257 matches the site 135272256;
        // the mask also turns a negative s32 into its unsigned value. Ids whose entry lies past
        // the read end are dropped.
        off + 4 <= items.size && (s32le(items, off).toLong() and 0xFFFFFFFEL) in party.patchSites
    }.toSet()
}

fun useFieldItem(fns: FieldItemFns, itemId: Int, busy: Boolean, g: GameCalls): ItemUseOutcome {
    // Only repel items are accepted, and the code CRCs are checked again on each call, not only in
    // fieldItemSupport.
    if (itemId !in fns.repelItems || !fieldItemCodeMatches(fns, g::read)) {
        return ItemUseOutcome(ItemUseResult.FAILED)
    }
    // busy comes from the caller; a non-zero result from the field-lock routine also means
    // NOT_NOW.
    if (busy || g.call(fns.fieldControlsLocked) != 0L) {
        return ItemUseOutcome(ItemUseResult.NOT_NOW)
    }
    val cur = g.call(fns.varGet, fns.repelVar).toInt()
    // Any steps left means STILL_ACTIVE; topping up is refillRepel's job.
    if (fns.repelSteps(cur) != 0) {
        return ItemUseOutcome(ItemUseResult.STILL_ACTIVE)
    }
    // checkBagHasItem must return exactly 1 when asked for one item.
    if (g.call(fns.checkBagHasItem, itemId, 1) != 1L) {
        return ItemUseOutcome(ItemUseResult.NONE_LEFT)
    }
    val itemOff = fns.items + itemId.toLong() * fns.itemSize
    // The step count is the item entry's parameter byte at itemParamOff, read unsigned as 0-255; a
    // zero byte fails.
    val steps = g.read(itemOff + fns.itemParamOff, 1)[0].toInt() and 0xFF
    if (steps == 0) {
        return ItemUseOutcome(ItemUseResult.FAILED)
    }
    // Writes in order: every clear var to 0, then the step count, then the item id when
    // lastRepelVar is set.
    val writes = buildList {
        fns.repelClearVars.forEach { add(it to 0) }
        add(fns.repelVar to steps)
        if (fns.lastRepelVar != 0) {
            add(fns.lastRepelVar to itemId)
        }
    }
    // any() stops at the first write that varSet reports as negative; the bag item is removed only
    // after all writes passed.
    if (writes.any { (v, x) -> g.call(fns.varSet, v, x) < 0L }) return ItemUseOutcome(ItemUseResult.FAILED)
    if (g.call(fns.removeBagItem, itemId, 1) != 1L) return ItemUseOutcome(ItemUseResult.FAILED)
    // USED carries the number of steps just set.
    return ItemUseOutcome(ItemUseResult.USED, steps)
}

/** Tops up a repel that is about to run out (1..20 steps left) with another one. */
fun refillRepel(fns: FieldItemFns, itemId: Int, busy: Boolean, g: GameCalls): ItemUseOutcome {
    if (itemId !in fns.repelItems || !fieldItemCodeMatches(fns, g::read)) {
        return ItemUseOutcome(ItemUseResult.FAILED)
    }
    if (busy || g.call(fns.fieldControlsLocked) != 0L) {
        return ItemUseOutcome(ItemUseResult.NOT_NOW)
    }
    // Same entry checks as useFieldItem, then the current var value is read once for both tests
    // below.
    val cur = g.call(fns.varGet, fns.repelVar).toInt()
    val maxSteps = fns.repelSteps(cur)
    // Refill only when repelSteps reports 1 to 20 and returns the raw var unchanged; 15 passes,
    // while 0 or 21 gives NOT_NOW.
    if (maxSteps !in 1..20 || cur != maxSteps) {
        return ItemUseOutcome(ItemUseResult.NOT_NOW)
    }
    if (g.call(fns.checkBagHasItem, itemId, 1) != 1L) {
        return ItemUseOutcome(ItemUseResult.NONE_LEFT)
    }
    val itemOff = fns.items + itemId.toLong() * fns.itemSize
    val steps = g.read(itemOff + fns.itemParamOff, 1)[0].toInt() and 0xFF
    if (steps == 0) {
        return ItemUseOutcome(ItemUseResult.FAILED)
    }
    // The new total adds the item's steps to what is left: 15 left plus a 100-step item gives 115.
    val target = maxSteps + steps
    // A total at or above repelLureBit is refused, since writing it would set that bit or a higher
    // one in the var.
    if (fns.repelLureBit != 0 && target >= fns.repelLureBit) {
        return ItemUseOutcome(ItemUseResult.NOT_NOW)
    }
    // Unlike useFieldItem, no other vars are cleared: only the new total and, when set, the last
    // item id are written.
    val writes = buildList {
        add(fns.repelVar to target)
        if (fns.lastRepelVar != 0) {
            add(fns.lastRepelVar to itemId)
        }
    }
    if (writes.any { (v, x) -> g.call(fns.varSet, v, x) < 0L }) return ItemUseOutcome(ItemUseResult.FAILED)
    if (g.call(fns.removeBagItem, itemId, 1) != 1L) return ItemUseOutcome(ItemUseResult.FAILED)
    return ItemUseOutcome(ItemUseResult.USED, steps)
}

/** Everything the party actions gate on before touching the party; null means go ahead. */
private fun partyGate(fns: FieldItemFns, itemId: Int, allowed: Boolean, busy: Boolean, g: GameCalls): ItemUseResult? {
    // FAILED covers a missing party, an item this action doesn't allow, and a CRC mismatch; the
    // lock check comes next, then bag stock.
    if (fns.party == null || !allowed || !fieldItemCodeMatches(fns, g::read)) return ItemUseResult.FAILED
    if (busy || g.call(fns.fieldControlsLocked) != 0L) return ItemUseResult.NOT_NOW
    if (g.call(fns.checkBagHasItem, itemId, 1) != 1L) return ItemUseResult.NONE_LEFT
    return null
}

/**
 * Party base plus slot * monStride, narrowed to Int for call arguments; callers widen it back with
 * & 0xFFFFFFFF for reads and writes.
 */
private fun monAddress(p: PartyItemFns, slot: Int): Int = (p.party + slot * p.monStride).toInt()

/**
 * A negative call result is treated as a failed call and thrown, so callers' catch blocks turn it
 * into FAILED.
 */
private fun get(p: PartyItemFns, g: GameCalls, slot: Int, field: Int): Long =
    g.call(p.getMonData, monAddress(p, slot), field).takeIf { it >= 0 } ?: error("GetMonData didn't return")

/** Dry-runs the item effect on the Pokémon and puts its bytes back afterwards. */
private fun helps(p: PartyItemFns, g: GameCalls, itemId: Int, slot: Int, move: Int): Boolean {
    // HP EV items never help a party member whose species equals shedinja, whatever the routines
    // say.
    if (itemId in p.hpEvItems && get(p, g, slot, p.speciesField) == p.shedinja.toLong()) return false
    // When the table names a no-effect checker, it alone decides, 0 meaning the item would work,
    // and nothing is written.
    p.itemNoEffect?.let { return g.call(it, monAddress(p, slot), itemId, slot, move) == 0L }
    // Otherwise the real effect routine runs on live data, so the member's monStride bytes are
    // saved first and written back in finally, even if the call throws; a failed write-back
    // throws.
    val bak = g.read(monAddress(p, slot).toLong() and 0xFFFFFFFFL, p.monStride)
    val result = try {
        g.call(p.itemEffect, monAddress(p, slot), itemId, slot, move)
    } finally {
        if (!g.write(monAddress(p, slot).toLong() and 0xFFFFFFFFL, bak)) error("couldn't put the Pok\u00e9mon back")
    }
    // 0 from the effect routine means it did something, the same reading useOnMon applies to the
    // real call.
    return result == 0L
}

fun partyTargets(support: FieldItemSupport, itemId: Int, give: Boolean, busy: Boolean, g: GameCalls): PartyTargets {
    val fns = support.fns
    // Giving is allowed by canGive, using by picksMon; a gate result ends here with no slots.
    partyGate(fns, itemId, if (give) support.canGive(itemId) else support.picksMon(itemId), busy, g)
        ?.let { return PartyTargets(it) }
    val party = fns.party!!
    return try {
        // The party count is one unsigned byte, capped at 6 slots.
        val count = (g.read(party.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
        val slots = (0 until count).map { slot ->
            val personality = get(party, g, slot, MON_DATA_PERSONALITY)
            val held = get(party, g, slot, party.heldItemField).toInt()
            // The egg test comes first, so an egg is reported as EGG even when giving.
            when {
                get(party, g, slot, party.isEggField()) != 0L -> PartyTarget(slot, personality, held, SlotVerdict.EGG)
                // For giving, held Mail blocks the slot, the same item gives HOLDS_IT and anything
                // else is OK; no effect check runs.
                give && held in party.mail -> PartyTarget(slot, personality, held, SlotVerdict.HOLDS_MAIL)
                give && held == itemId -> PartyTarget(slot, personality, held, SlotVerdict.HOLDS_IT)
                give -> PartyTarget(slot, personality, held, SlotVerdict.OK)
                itemId in party.ppOneMove -> {
                    // One flag per move slot: the move exists and the item would do something to it.
                    val moves = (0 until 4).map { move ->
                        get(party, g, slot, party.move1Field + move) != 0L && helps(party, g, itemId, slot, move)
                    }
                    // One helpful move is enough for OK, and the four flags are kept on the
                    // target; all four false gives NO_EFFECT.
                    PartyTarget(
                        slot, personality, held,
                        if (moves.any { it }) SlotVerdict.OK else SlotVerdict.NO_EFFECT,
                        moves,
                    )
                }
                else -> PartyTarget(
                    slot, personality, held,
                    if (helps(party, g, itemId, slot, 0)) SlotVerdict.OK else SlotVerdict.NO_EFFECT,
                )
            }
        }
        PartyTargets(ItemUseResult.USED, slots)
    } catch (_: Throwable) {
        PartyTargets(ItemUseResult.FAILED)
    }
}

/** The slot still holds the same non-egg Pokémon the targets were read from. */
private fun stillThere(p: PartyItemFns, g: GameCalls, slot: Int, personality: Long): Boolean =
    slot >= 0 && slot < (g.read(p.partyCount, 1)[0].toInt() and 0xFF) &&
        get(p, g, slot, MON_DATA_PERSONALITY) == personality &&
        get(p, g, slot, p.isEggField()) == 0L

fun useOnMon(
    support: FieldItemSupport,
    itemId: Int,
    target: PartyTarget,
    move: Int,
    busy: Boolean,
    g: GameCalls,
): ItemUseOutcome {
    val fns = support.fns
    partyGate(fns, itemId, support.picksMon(itemId), busy, g)?.let { return ItemUseOutcome(it) }
    val party = fns.party!!
    // A return inside try leaves useOnMon directly with that outcome; a throw anywhere ends as
    // FAILED.
    return try {
        val slot = target.slot
        // The move index matters only for ppOneMove items and is clamped to 0-3; other items
        // always pass 0.
        val hmove = if (itemId in party.ppOneMove) move.coerceIn(0, 3) else 0
        // The party may have changed since partyTargets; the slot must still hold a non-egg with
        // the same personality.
        if (!stillThere(party, g, slot, target.personality)) return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        // The dry run comes first, so an item with no effect is never spent.
        if (!helps(party, g, itemId, slot, hmove)) return ItemUseOutcome(ItemUseResult.NO_EFFECT)
        // The real call; the bag item is removed only after it reports 0, and a removal that
        // doesn't return 1 gives FAILED.
        if (g.call(party.itemEffect, monAddress(party, slot), itemId, slot, hmove) != 0L) ItemUseOutcome(ItemUseResult.NO_EFFECT)
        else if (g.call(fns.removeBagItem, itemId, 1) == 1L) ItemUseOutcome(ItemUseResult.USED) else ItemUseOutcome(ItemUseResult.FAILED)
    } catch (_: Throwable) {
        ItemUseOutcome(ItemUseResult.FAILED)
    }
}

fun giveToMon(support: FieldItemSupport, itemId: Int, target: PartyTarget, busy: Boolean, g: GameCalls): ItemUseOutcome {
    val fns = support.fns
    partyGate(fns, itemId, support.canGive(itemId), busy, g)?.let { return ItemUseOutcome(it) }
    val party = fns.party!!
    val slot = target.slot
    // runCatching takes an inline lambda, so the return inside leaves giveToMon with
    // PARTY_CHANGED; anything thrown becomes FAILED.
    val old = runCatching {
        if (!stillThere(party, g, slot, target.personality)) return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        get(party, g, slot, party.heldItemField).toInt()
    }.getOrElse { return ItemUseOutcome(ItemUseResult.FAILED) }
    // Held Mail is never swapped out by giving; partyTargets marks it HOLDS_MAIL.
    if (old in party.mail) return ItemUseOutcome(ItemUseResult.FAILED)
    if (old == itemId) return ItemUseOutcome(ItemUseResult.NO_EFFECT)
    // Order: take the new item from the bag, put the old one in, then set the held item; each
    // later failure undoes the earlier steps.
    if (g.call(fns.removeBagItem, itemId, 1) != 1L) return ItemUseOutcome(ItemUseResult.NONE_LEFT)
    // If the old item doesn't fit, the new one goes back into the bag and nothing on the party
    // member changes.
    if (old != 0 && g.call(party.addBagItem, old, 1) != 1L) {
        g.call(party.addBagItem, itemId, 1)
        return ItemUseOutcome(ItemUseResult.BAG_FULL)
    }
    // GIVEN carries the old item id, 0 when the slot was empty.
    if (setHeldItem(party, g, slot, itemId)) return ItemUseOutcome(ItemUseResult.GIVEN, 0, old)
    // Put everything back: the old item onto the mon, the given one into the bag.
    if (old != 0 && g.call(fns.removeBagItem, old, 1) == 1L) {
        // The old item goes back onto the party member only if it could be taken out of the bag
        // again.
        setHeldItem(party, g, slot, old)
    }
    g.call(party.addBagItem, itemId, 1)
    return ItemUseOutcome(ItemUseResult.FAILED)
}

/** SetMonData reads the value through a pointer, so it goes through the scratch bytes, which are restored after. */
private fun setHeldItem(p: PartyItemFns, g: GameCalls, slot: Int, item: Int): Boolean {
    return runCatching {
        // The scratch bytes are borrowed: saved, overwritten with the item as a little-endian u16
        // (291 becomes 0x23, 0x01), and restored after the call.
        val backup = g.read(p.scratch, 2)
        // This return leaves setHeldItem directly with false.
        if (!g.write(p.scratch, byteArrayOf(item.toByte(), (item shr 8).toByte()))) return false
        val result = g.call(p.setMonData, monAddress(p, slot), p.heldItemField, p.scratch.toInt())
        g.write(p.scratch, backup)
        // Success needs a non-negative call result and the held item reading back as the new id.
        result >= 0 && get(p, g, slot, p.heldItemField) == item.toLong()
    }.getOrDefault(false)
}

/** Runs AddBagItem for real and writes back every EWRAM byte it changed; null when it can't tell. */
private fun bagHasRoom(p: PartyItemFns, g: GameCalls, item: Int): Boolean? {
    // A short snapshot means the probe couldn't be undone, so it isn't run at all.
    val snapshot = g.read(EWRAM_START, EWRAM_SIZE)
    if (snapshot.size != EWRAM_SIZE) return null
    // The real AddBagItem runs here and changes the bag; the code below undoes that.
    val result = g.call(p.addBagItem, item, 1)
    val after = g.read(EWRAM_START, EWRAM_SIZE)
    if (after.size != EWRAM_SIZE) {
        // If the second read comes back short the changes can't be located, so the whole snapshot
        // is written back.
        restoreBagRange(g, snapshot, 0, EWRAM_SIZE)
    } else {
        // Only runs of changed bytes are written back: if bytes 10 to 13 differ, one 4-byte write
        // at EWRAM_START + 10 restores them.
        var at = 0
        while (at < EWRAM_SIZE) {
            if (after[at] == snapshot[at]) { at++; continue }
            var end = at
            while (end < EWRAM_SIZE && after[end] != snapshot[end]) end++
            restoreBagRange(g, snapshot, at, end)
            at = end
        }
    }
    // 1 means the item fit; a negative call result means unknown (null), and any other
    // non-negative value means no room.
    return if (result >= 0) result == 1L else null
}

private fun restoreBagRange(g: GameCalls, snapshot: ByteArray, from: Int, until: Int) {
    if (!g.write(EWRAM_START + from, snapshot.copyOfRange(from, until))) error("couldn't put the bag back")
}

/** What each party member holds and whether it can be taken; a bag that can't be probed reads as OK. */
fun partyHeldItems(support: FieldItemSupport, g: GameCalls): PartyTargets {
    // Unlike the action functions, there is no busy or field-lock check here.
    val party = support.fns.party ?: return PartyTargets(ItemUseResult.FAILED)
    if (!fieldItemCodeMatches(support.fns, g::read)) return PartyTargets(ItemUseResult.FAILED)
    return try {
        val count = (g.read(party.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
        val slots = (0 until count).map { i ->
            val held = get(party, g, i, party.heldItemField).toInt()
            val verdict = when {
                get(party, g, i, party.isEggField()) != 0L -> SlotVerdict.EGG
                // An empty hand reads NO_EFFECT, as there is nothing to take.
                held == 0 -> SlotVerdict.NO_EFFECT
                held in party.mail ->
                    if (support.mailbox != null) {
                        // Mail is takeable only with a mailbox layout and a mail index within the
                        // 16 records, the checks takeMailToPc starts with.
                        if (get(party, g, i, party.mailField).toInt() in 0 until MAIL_COUNT) {
                            SlotVerdict.OK
                        } else {
                            SlotVerdict.HOLDS_MAIL
                        }
                    } else {
                        SlotVerdict.HOLDS_MAIL
                    }
                // Every other held item is probed with a real, undone AddBagItem; null, meaning it
                // couldn't tell, falls through to OK.
                bagHasRoom(party, g, held) == false -> SlotVerdict.BAG_FULL
                else -> SlotVerdict.OK
            }
            // The personality is kept so takeFromMon can tell whether the slot still holds the
            // same member.
            PartyTarget(i, get(party, g, i, MON_DATA_PERSONALITY), held, verdict)
        }
        PartyTargets(ItemUseResult.USED, slots)
    } catch (_: Throwable) {
        PartyTargets(ItemUseResult.FAILED)
    }
}

fun takeFromMon(support: FieldItemSupport, target: PartyTarget, busy: Boolean, g: GameCalls): ItemUseOutcome {
    val fns = support.fns
    val party = fns.party ?: return ItemUseOutcome(ItemUseResult.FAILED)
    if (!fieldItemCodeMatches(fns, g::read)) return ItemUseOutcome(ItemUseResult.FAILED)
    // Same CRC and lock checks as the other actions, done by hand because partyGate also demands a
    // bag item.
    if (busy || g.call(fns.fieldControlsLocked) != 0L) return ItemUseOutcome(ItemUseResult.NOT_NOW)
    val slot = target.slot
    val old = runCatching {
        // The inline return leaves takeFromMon with PARTY_CHANGED; a throw becomes FAILED.
        if (!stillThere(party, g, slot, target.personality)) return ItemUseOutcome(ItemUseResult.PARTY_CHANGED)
        get(party, g, slot, party.heldItemField).toInt()
    }.getOrElse { return ItemUseOutcome(ItemUseResult.FAILED) }
    // Nothing held means nothing to take.
    if (old == 0) return ItemUseOutcome(ItemUseResult.NO_EFFECT)

    // Mail has no bag slot; it goes to the PC mailbox instead.
    if (old in party.mail) {
        // Without a mailbox layout, from mailboxFor or the two-argument fieldItemSupport, Mail
        // can't be taken.
        val mailbox = support.mailbox ?: return ItemUseOutcome(ItemUseResult.FAILED)
        return takeMailToPc(party, mailbox, slot, old, g)
    }

    // The bag gets the item before the member loses it; BAG_FULL names the item that didn't fit.
    if (g.call(party.addBagItem, old, 1) != 1L) return ItemUseOutcome(ItemUseResult.BAG_FULL, 0, old)
    if (setHeldItem(party, g, slot, 0)) return ItemUseOutcome(ItemUseResult.TAKEN, 0, old)
    // Clearing the held item failed, so the copy just added to the bag is removed again.
    g.call(fns.removeBagItem, old, 1)
    return ItemUseOutcome(ItemUseResult.FAILED)
}

/** Copies the held Mail into the first free mailbox slot from 6 on, then clears it from the Pokémon;
 * any failed step after the copy puts everything back. */
private fun takeMailToPc(p: PartyItemFns, box: MailboxLayout, slot: Int, held: Int, g: GameCalls): ItemUseOutcome {
    return try {
        // With static save blocks saveBlock1Ptr is the block address itself; otherwise the block
        // address is the u32 stored there.
        val sb1 = if (box.staticSaveBlock) box.saveBlock1Ptr else u32le(g.read(box.saveBlock1Ptr, 4), 0)
        // The block must lie from EWRAM_START up to below 0x04000000, else nothing is touched.
        if (sb1 < EWRAM_START || sb1 >= 0x04000000L) return ItemUseOutcome(ItemUseResult.FAILED)
        val i = get(p, g, slot, p.mailField).toInt()
        // A mail index outside 0 to 15 means there is no record to move.
        if (i !in 0 until MAIL_COUNT) return ItemUseOutcome(ItemUseResult.FAILED)
        val base = sb1 + box.mailOff
        val src = base + i.toLong() * MAIL_SIZE
        val blob = g.read(src, MAIL_SIZE)
        // The record must read in full and name the item the member holds; index 3 reads 36 bytes
        // at base + 108.
        if (blob.size != MAIL_SIZE || u16le(blob, MAIL_ITEM_OFF) != held) return ItemUseOutcome(ItemUseResult.FAILED)

        // A slot whose item field is 0 is free.
        val j = (6 until MAIL_COUNT).firstOrNull {
            // Only records 6 to 15 are searched and the first free one wins; none free gives
            // MAILBOX_FULL with the held item.
            u16le(g.read(base + it.toLong() * MAIL_SIZE + MAIL_ITEM_OFF, 2), 0) == 0
        } ?: return ItemUseOutcome(ItemUseResult.MAILBOX_FULL, 0, held)
        val dst = base + j.toLong() * MAIL_SIZE
        // The destination is saved before it is overwritten so restoreAll can put it back.
        val dstBak = g.read(dst, MAIL_SIZE)

        // Undoes every step: source record, destination record, held item and mail index; its own
        // write results are not checked and it always reports FAILED.
        fun restoreAll(): ItemUseOutcome {
            g.write(src, blob)
            g.write(dst, dstBak)
            setHeldItem(p, g, slot, held)
            setMonMail(p, g, slot, i)
            return ItemUseOutcome(ItemUseResult.FAILED)
        }
        // The copy comes first; if it fails nothing has been changed yet.
        if (!g.write(dst, blob)) return ItemUseOutcome(ItemUseResult.FAILED)
        // Zeroing the source record's item field marks record i as free.
        if (!g.write(src + MAIL_ITEM_OFF, ByteArray(2))) return restoreAll()
        if (!setHeldItem(p, g, slot, 0)) return restoreAll()
        if (!setMonMail(p, g, slot, MAIL_NONE)) return restoreAll()
        // Both fields are read back; a mismatch or a throw restores everything.
        val cleared = runCatching {
            get(p, g, slot, p.heldItemField).toInt() == 0 && get(p, g, slot, p.mailField).toInt() == MAIL_NONE
        }.getOrDefault(false)
        // TAKEN carries the held item id that was moved.
        if (!cleared) restoreAll() else ItemUseOutcome(ItemUseResult.TAKEN, 0, held)
    } catch (_: Throwable) {
        ItemUseOutcome(ItemUseResult.FAILED)
    }
}

/** SetMonData(MAIL, &byte) through one scratch byte, restored after. */
private fun setMonMail(p: PartyItemFns, g: GameCalls, slot: Int, mail: Int): Boolean {
    return runCatching {
        // Same pattern as setHeldItem with a single byte, enough for an index from 0 to 15 or
        // MAIL_NONE.
        val before = g.read(p.scratch, 1)
        if (g.write(p.scratch, byteArrayOf(mail.toByte()))) {
            val result = g.call(p.setMonData, monAddress(p, slot), p.mailField, p.scratch.toInt())
            g.write(p.scratch, before)
            // Success needs a non-negative call result and the mail field reading back as the
            // written value.
            result >= 0 && get(p, g, slot, p.mailField).toInt() == mail
        } else {
            false
        }
    }.getOrDefault(false)
}
