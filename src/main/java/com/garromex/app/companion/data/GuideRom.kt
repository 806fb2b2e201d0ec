/*
 * Holds address tables for many game images and the helpers that read game data and save progress
 * through MemoryReader. Each GuideTables value gives absolute addresses for the trainer, learnset,
 * wild-header and map-group tables, plus record strides and field offsets. Most values are built
 * with copy from another table, so only the fields that differ are restated. guideTablesMatchRom
 * tests a table against the loaded image. readSaveProgress then packs flags, vars and extra banks
 * into a SaveProgress, which wildSetOf, otherTimeSetOf and isNightSet use to pick a map's wild
 * encounter set.
 */
package com.garromex.app.companion.data

/**
 * readSaveProgress builds the hour bank with this same value, 0x10000, as its first SaveBank
 * argument. That value is one above the largest 16-bit number, so the hour cannot clash with a var
 * number read from the save.
 */
const val GBA_VAR_HOUR = 0x10000
/**
 * Sits 16 above GBA_VAR_HOUR, so the one-entry hour bank and the two-entry trainer id bank built
 * in readSaveProgress do not overlap.
 */
const val GBA_VAR_TRAINER_ID = 0x10010

/**
 * If timeOfDayWild is present, only its night set counts as night. Otherwise set 1 is night, which
 * matches wildSetOf returning 1 at night from the nightWild branch. For example, with no
 * timeOfDayWild, isNightSet(1) is true and isNightSet(0) is false.
 */
fun GuideTables.isNightSet(set: Int): Boolean =
    timeOfDayWild?.let { set == it.night } ?: (set == 1)

private const val MAP_GROUP_UNDEFINED = 0xFF

const val TRAINER_TABLE_SHIFT = 16

/**
 * The two party flags are separate bits, values 1 and 2, so a flags byte of 3 carries both.
 */
private const val TRAINER_PARTY_CUSTOM_MOVESET = 1 shl 0
private const val TRAINER_PARTY_HELD_ITEM   = 1 shl 1

private const val WILD_SET_SIZE = 16

/**
 * copy replaces only the named fields. Stride, name and party offsets, and save offsets all come
 * from the table being copied, so a change there reaches every copy that does not override it.
 */
val GUIDE_TABLES_EMERALD_ES = GUIDE_TABLES_EMERALD.copy(
    trainers = 137454228, learnsets = 137557560,
    wildHeaders = 139813796,
    probeName = "PETRA",
    mapGroups = 138976212
)

val GUIDE_TABLES_EMERALD_DE = GUIDE_TABLES_EMERALD.copy(
    trainers = 137513376, learnsets = 137616700,
    wildHeaders = 139872888, probeName = "FELIZIA",
    mapGroups = 139035304
)

val GUIDE_TABLES_EMERALD_FR = GUIDE_TABLES_EMERALD.copy(
    trainers = 137460576, learnsets = 137563884,
    wildHeaders = 139820084, probeName = "ROXANNE",
    mapGroups = 138982500
)

val GUIDE_TABLES_EMERALD_IT = GUIDE_TABLES_EMERALD.copy(
    trainers = 137427444, learnsets = 137530748,
    wildHeaders = 139786892,
    probeName = "PETRA",
    mapGroups = 138949308
)

/**
 * The shorter trainer record (stride 32) moves the party size and party offsets. The probe name is
 * compared after decoding exactly six bytes.
 */
val GUIDE_TABLES_EMERALD_JA = GUIDE_TABLES_EMERALD.copy(
    trainers = 137246780, learnsets = 137338116,
    wildHeaders = 139647476,
    probeName = "ツツジ",
    trainerStride = 32, trainerNameLen = 6,
    trainerSizeOff = 24, trainerPartyOff = 28,
    mapGroups = 138799512
)

/**
 * Built with the full constructor, so any field not given takes the GuideTables default rather
 * than a value from another table. guideTablesMatchRom reads the probe name at trainers + 265 *
 * trainerStride + trainerNameOff.
 */
val GUIDE_TABLES_RUBY = GuideTables(
    trainers = 136250644, learnsets = 136346592, wildHeaders = 138007660,
    sb1FlagsOff = 4640, sb1VarsOff = 4928, flagBytes = 288,
    probeTrainer = 265, probeName = "ROXANNE", guide = GuideId.RUBY,
    mapGroups = 137397664
)

/**
 * Keeps the save offsets, flag size and probe trainer and name of the table it copies. Only the
 * table addresses and guide change.
 */
val GUIDE_TABLES_SAPPHIRE = GUIDE_TABLES_RUBY.copy(
    trainers = 136250532, learnsets = 136346480, wildHeaders = 138007220,
    guide = GuideId.SAPPHIRE,
    mapGroups = 137397552
)

/**
 * Differs from the table it copies only in wildHeaders. It therefore shares its guide and every
 * trainer and learnset address.
 */
val GUIDE_TABLES_ROYAL_SAPPHIRE = GUIDE_TABLES_SAPPHIRE.copy(wildHeaders = 140109888)

/**
 * Setting timeOfDayWild sends wildSetOf and otherTimeSetOf through its setOf result. It also makes
 * isNightSet compare against its night set instead of set 1. In this record layout the party
 * pointer (offset 8) comes before the name (offset 31) and the party size (offset 43).
 */
val GUIDE_TABLES_HEART_AND_SOUL = GuideTables(
    trainers = 139238540, learnsets = 0, wildHeaders = 152590020,
    sb1FlagsOff = 6540, sb1VarsOff = 6844, flagBytes = 304,
    probeTrainer = 402, probeName = "FALKNER", guide = GuideId.HEART_AND_SOUL,
    trainerStride = 52, trainerNameOff = 31, trainerNameLen = 11,
    trainerSizeOff = 43, trainerPartyOff = 8,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    partyFlagsOff = 4, trainerClassOff = 1,
    mapGroups = 154006948,
    timeOfDayWild = TimeOfDayWild.HEART_AND_SOUL
)

/**
 * Several tables below share this trainers address. At that shared address guideTablesMatchRom
 * separates them only by probeTrainer and probeName.
 */
val GUIDE_TABLES_UNBOUND = GuideTables(
    trainers = 136571592, learnsets = 161629564, wildHeaders = 146944216,
    probeTrainer = 6, probeName = "Mirskle", guide = GuideId.UNBOUND,
    learnsetCfru = true,
    mapGroups = 146211992, romLength = 12011998
)

/**
 * Differs only in probeName. With byName false, guideTablesMatchRom accepts this table and the one
 * it copies for the same image.
 */
val GUIDE_TABLES_UNBOUND_FR = GUIDE_TABLES_UNBOUND.copy(
    probeName = "Sylvain"
)

/**
 * nightWild makes wildSetOf return 1 or 0 for maps where it applies. readSaveProgress reads one
 * byte at its hourAddr into the hour bank.
 */
val GUIDE_TABLES_RADICAL_RED = GuideTables(
    trainers = 136571592, learnsets = 159389532, wildHeaders = 141740420,
    probeTrainer = 414, probeName = "Brock", guide = GuideId.RADICAL_RED,
    learnsetCfru = true,
    mapGroups = 137701032,
    nightWild = NightWild(50355878, 4..16, dayHeaders = 152464056, nightHeaders = 152462376)
)

val GUIDE_TABLES_ODYSSEY = GuideTables(
    trainers = 136571592, learnsets = 136697780, wildHeaders = 153900352,
    probeTrainer = 33, probeName = "Karin", guide = GuideId.ODYSSEY,
    mapGroups = 137701032
)

val GUIDE_TABLES_GAIA = GuideTables(
    trainers = 136571592, learnsets = 137092464, wildHeaders = 144892364,
    probeTrainer = 414, probeName = "Fernando", guide = GuideId.GAIA,
    mapGroups = 137701596
)

/**
 * The L suffix makes the list a List<Long>. Unsuffixed literals that fit in an Int would be
 * inferred as List<Int>.
 */
val GUIDE_TABLES_AMETHYST = GuideTables(
    trainers = 144556240, learnsets = 163595664, wildHeaders = 138083584,
    probeTrainer = 14, probeName = "Terrence", guide = GuideId.AMETHYST,
    trainerMon = TrainerMonLayout(18, 8, 4, 6, 2),
    learnsetCfru = true,
    extraWildHeaders = listOf(144501964L, 144411188L, 144466872L),
    mapGroups = 137701032
)

/**
 * Overrides extraWildHeaders as a whole list, so none of the three addresses of the table it
 * copies carry over.
 */
val GUIDE_TABLES_AMETHYST_V1_4_1 = GUIDE_TABLES_AMETHYST.copy(
    trainers = 144857620, learnsets = 162379984,
    guide = GuideId.AMETHYST_V141,
    extraWildHeaders = listOf(144803356L, 144712580L, 144768264L),
    mapGroups = 137701032
)

/**
 * Copies the table above rather than the first one in this chain, so its learnset and mapGroups
 * addresses come from that intermediate copy.
 */
val GUIDE_TABLES_AMETHYST_V1_4_3 = GUIDE_TABLES_AMETHYST_V1_4_1.copy(
    trainers = 144865316,
    guide = GuideId.AMETHYST_V143,
    extraWildHeaders = listOf(144811052L, 144720276L, 144775960L)
)

val GUIDE_TABLES_EMERALD_KAIZO = GUIDE_TABLES_EMERALD.copy(
    wildHeaders = 149148836
)

/**
 * Key example: 6155 is (24 shl 8) or 11, meaning group 24, map 11, read from var 16603. Keys under
 * 256 are group 0 maps. varCount 257 makes readSaveProgress read 514 bytes of vars.
 */
val GUIDE_TABLES_EMERALD_LEGACY = GUIDE_TABLES_EMERALD.copy(
    trainers = 137593064, learnsets = 137700008, wildHeaders = 140005416,
    sb1FlagsOff = 5080, sb1VarsOff = 5392, flagBytes = 312, varCount = 257,
    guide = GuideId.EMERALD_LEGACY,
    trainerMon = TrainerMonLayout(44, 30, 26, 28, 25),
    mapGroups = 139131148,
    // (map group << 8 | map num) -> the var that holds that map's wild set
    wildSetVars = mapOf(
        16 to 16631, 17 to 16632, 18 to 16633, 19 to 16634, 25 to 16635, 26 to 16636,
        27 to 16637, 29 to 16638, 31 to 16639, 32 to 16613, 22 to 16539, 30 to 16529,
        34 to 16515, 35 to 16513, 36 to 16512, 37 to 16511, 38 to 16510, 46 to 16502,
        48 to 16501, 1 to 16493, 6 to 16492, 0 to 16491, 7 to 16488,
        6155 to 16603, 6148 to 16604, 6151 to 16571, 6152 to 16568, 6187 to 16552,
        6188 to 16499, 6189 to 16496, 6158 to 16545, 6157 to 16541, 6197 to 16523,
        6160 to 16508, 6161 to 16506, 6162 to 16505, 6163 to 16504, 6165 to 16503,
        6144 to 16494, 6227 to 16490, 6243 to 16487, 6191 to 16486
    )
)

val GUIDE_TABLES_GLAZED = GUIDE_TABLES_EMERALD.copy(
    wildHeaders = 156017652,
    probeName = "SPARKY",
    guide = GuideId.GLAZED
)

val GUIDE_TABLES_IMPERIUM = GuideTables(
    trainers = 139786816, learnsets = 0, wildHeaders = 149757136,
    sb1FlagsOff = 6596, sb1VarsOff = 6896, flagBytes = 300,
    probeTrainer = 265, probeName = "Roxanne", guide = GuideId.IMPERIUM,
    trainerStride = 120, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 32, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    wildLayout = WildLayout(24, landOff = 4),
    mapGroups = 150744948
)

/**
 * The extra flag bank reads (8192 + 7) / 8 = 1024 bytes at SaveBlock1 + 12076. The extra var bank
 * reads 256 * 2 = 512 bytes at SaveBlock1 + 13100. The main flags take bytes 0 to 466, just below
 * the vars at 468.
 */
val GUIDE_TABLES_QUETZAL = GuideTables(
    trainers = 139447472, learnsets = 0, wildHeaders = 152545476,
    sb1FlagsOff = 0, sb1VarsOff = 468, flagBytes = 467,
    probeTrainer = 265, probeName = "ROXANNE", guide = GuideId.QUETZAL,
    trainerStride = 32, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 31, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(28, 18, 10, 14, 8),
    extraWildHeaders = listOf(160980884L, 161027304L),
    wildLayout = WildLayout(28, setOff = 3, landOff = 4, setCount = 2, odds = WildOdds.QUETZAL),
    flagBanks = listOf(SaveBank(4096, 12076, 8192)),
    varBanks = listOf(SaveBank(20480, 13100, 256)),
    mapGroups = 143820476,
    skipMapGroups = 34..35
)

/**
 * Inherits flagBanks, varBanks, wildLayout and skipMapGroups from the base table. Only addresses
 * and the probe name change.
 */
val GUIDE_TABLES_QUETZAL_ES = GUIDE_TABLES_QUETZAL.copy(
    trainers = 139495104, wildHeaders = 152593016,
    probeName = "PETRA",
    extraWildHeaders = listOf(161001084L, 161047504L),
    mapGroups = 143868016
)

val GUIDE_TABLES_QUETZAL_V1 = GUIDE_TABLES_QUETZAL.copy(
    trainers = 139528188, wildHeaders = 152610360,
    extraWildHeaders = listOf(161026672L, 161073092L),
    mapGroups = 143901752
)

val GUIDE_TABLES_QUETZAL_ES_V1 = GUIDE_TABLES_QUETZAL_ES.copy(
    trainers = 139575868, wildHeaders = 152657956,
    extraWildHeaders = listOf(161047064L, 161093484L),
    mapGroups = 143949348
)

/**
 * Clears extraWildHeaders and sets skipMapGroups to null. The copies below inherit those values
 * instead of the ones from the table this copies.
 */
val GUIDE_TABLES_QUETZAL_V084 = GUIDE_TABLES_QUETZAL.copy(
    trainers = 138438984, wildHeaders = 150159712,
    guide = GuideId.QUETZAL_V084,
    extraWildHeaders = emptyList(),
    mapGroups = 140587276,
    skipMapGroups = null
)

val GUIDE_TABLES_QUETZAL_V084_ES = GUIDE_TABLES_QUETZAL_V084.copy(
    trainers = 138472216, wildHeaders = 150192760,
    probeName = "PETRA",
    mapGroups = 140620324
)

val GUIDE_TABLES_QUETZAL_MOEMON_V084 = GUIDE_TABLES_QUETZAL_V084.copy(
    trainers = 138439240, wildHeaders = 150159684,
    mapGroups = 140587248
)

val GUIDE_TABLES_QUETZAL_MOEMON_V084_ES = GUIDE_TABLES_QUETZAL_V084_ES.copy(
    trainers = 138472472, wildHeaders = 150192732,
    mapGroups = 140620296
)

/**
 * The wildSetVars key 6250 is (24 shl 8) or 106, the same map that nightWild names. So wildSetOf
 * takes the set from var 16446, and otherTimeSetOf returns null for that map.
 */
val GUIDE_TABLES_LAZARUS = GuideTables(
    trainers = 140355660, learnsets = 0, wildHeaders = 149319696,
    sb1FlagsOff = 4840, sb1VarsOff = 5140, flagBytes = 300,
    probeTrainer = 8, probeName = "Polymnia", guide = GuideId.LAZARUS,
    trainerStride = 36, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 32, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    wildLayout = WildLayout(24, landOff = 4),
    mapGroups = 150663320,
    wildSetVars = mapOf(6250 to 16446),
    nightWild = NightWild(50346410, skipGroup = 24, skipNum = 106)
)

val GUIDE_TABLES_SEAGLASS = GuideTables(
    trainers = 139577548, learnsets = 0, wildHeaders = 145025208,
    sb1FlagsOff = 5056, sb1VarsOff = 5356, flagBytes = 300,
    probeTrainer = 265, probeName = "ROXANNE", guide = GuideId.SEAGLASS,
    trainerStride = 36, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 32, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(32, 12, 20, 22, 26),
    wildLayout = WildLayout(24, landOff = 4),
    mapGroups = 146035016
)

val GUIDE_TABLES_TMT2 = GuideTables(
    trainers = 139749740, learnsets = 0, wildHeaders = 150193552,
    sb1FlagsOff = 5288, sb1VarsOff = 5588, flagBytes = 300,
    probeTrainer = 265, probeName = "ROXANNE", guide = GuideId.TMT2,
    trainerStride = 44, trainerNameOff = 23, trainerNameLen = 11,
    trainerSizeOff = 36, trainerPartyOff = 8,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    partyFlagsOff = 4, trainerClassOff = 0, trainerPicOff = 11,
    mapGroups = 151287600
)

/**
 * With flagBytes 682, readSaveProgress reads 682 flag bytes from SaveBlock1 + 6296.
 */
val GUIDE_TABLES_SOULGOLD = GuideTables(
    trainers = 139087068, learnsets = 0, wildHeaders = 155277528,
    sb1FlagsOff = 6296, sb1VarsOff = 7184, flagBytes = 682,
    probeTrainer = 19, probeName = "Falkner", guide = GuideId.SOULGOLD,
    trainerStride = 52, trainerNameOff = 31, trainerNameLen = 11,
    trainerSizeOff = 43, trainerPartyOff = 8,
    trainerMon = TrainerMonLayout(40, 12, 20, 22, 28),
    partyFlagsOff = 4, trainerClassOff = 0,
    extraWildHeaders = listOf(139147596L),
    mapGroups = 156791652,
    splitPartyFlags = true
)

/**
 * Only the table addresses move. Save offsets, layouts and splitPartyFlags stay as in the table
 * copied.
 */
val GUIDE_TABLES_SOULGOLD_V1_2 = GUIDE_TABLES_SOULGOLD.copy(
    trainers = 139089920, wildHeaders = 155323304,
    extraWildHeaders = listOf(139150448L),
    mapGroups = 156837428
)

val GUIDE_TABLES_SOULGOLD_V1_2B = GUIDE_TABLES_SOULGOLD.copy(
    trainers = 139089768, wildHeaders = 155323140,
    extraWildHeaders = listOf(139150296L),
    mapGroups = 156837264
)

val GUIDE_TABLES_SOULGOLD_V1_2C = GUIDE_TABLES_SOULGOLD.copy(
    trainers = 139090164, wildHeaders = 155511348,
    extraWildHeaders = listOf(139150692L),
    mapGroups = 157025472
)

val GUIDE_TABLES_SOULGOLD_V1_2_1 = GUIDE_TABLES_SOULGOLD.copy(
    trainers = 139121540, wildHeaders = 155560160,
    extraWildHeaders = listOf(139182068L),
    mapGroups = 157074344
)

/**
 * flagBytes, probe trainer and probe name are left at their defaults, so the probe check depends
 * on those defaults.
 */
val GUIDE_TABLES_CELIA = GuideTables(
    trainers = 141687968, learnsets = 0, wildHeaders = 146806136,
    sb1FlagsOff = 3824, sb1VarsOff = 4112,
    guide = GuideId.CELIA,
    mapGroups = 144559484
)

val GUIDE_TABLES_ULTRA_VIOLET = GuideTables(
    trainers = 136571592, learnsets = 136697780, wildHeaders = 141769152,
    guide = GuideId.ULTRA_VIOLET,
    mapGroups = 141733636
)

val GUIDE_TABLES_ROCKET_EDITION = GUIDE_TABLES_ULTRA_VIOLET.copy(
    wildHeaders = 138190008,
    probeName = "Brock", guide = GuideId.ROCKET_EDITION,
    mapGroups = 137701032
)

val GUIDE_TABLES_ELYSIUM_A = GUIDE_TABLES_ULTRA_VIOLET.copy(
    wildHeaders = 145406060,
    probeName = "HUNTER", guide = GuideId.ELYSIUM,
    mapGroups = 137701032
)

val GUIDE_TABLES_ELYSIUM_B = GUIDE_TABLES_ELYSIUM_A.copy(
    learnsets = 144555872, wildHeaders = 145268252
)

val GUIDE_TABLES_CLOVER = GUIDE_TABLES_ULTRA_VIOLET.copy(
    wildHeaders = 137156116,
    probeName = "Terry", guide = GuideId.CLOVER,
    mapGroups = 137701032
)

/**
 * Builds on a table declared elsewhere, overriding the trainer mon sizes and the item and move
 * offsets alongside the addresses.
 */
val GUIDE_TABLES_FRLG_PLUS = GUIDE_TABLES_FIRERED_REV0.copy(
    trainers = 136727580, learnsets = 136875088, wildHeaders = 138749256,
    guide = GuideId.FRLG_PLUS,
    trainerMonStrides = listOf(8, 16, 8, 20),
    trainerItemMovesOff = 10, trainerMonItemOff = 4,
    mapGroups = 138047852
)

val GUIDE_TABLES_ASH_GRAY = GUIDE_TABLES_ULTRA_VIOLET.copy(
    wildHeaders = 143446520,
    guide = GuideId.ASH_GRAY,
    mapGroups = 141812468
)

/**
 * trainerNamePtr makes guideTablesMatchRom read a four-byte little-endian pointer at the name
 * offset, then read 20 name bytes from where it points.
 */
val GUIDE_TABLES_ELITE_REDUX_V2_65_4_1B = GuideTables(
    trainers = 144405052, learnsets = 0, wildHeaders = 150813264,
    sb1FlagsOff = 6520, sb1VarsOff = 7288, flagBytes = 767,
    probeTrainer = 265, probeName = "Roxanne", guide = GuideId.ELITE_REDUX,
    trainerStride = 56, trainerNameLen = 20, trainerNamePtr = true,
    trainerSizeOff = 24, trainerPartyOff = 28,
    trainerMon = TrainerMonLayout(28, 8, 2, 4, 0),
    wildLayout = WildLayout(28, 0, 1, 2, 4),
    mapGroups = 153048224
)

val GUIDE_TABLES_EPSILON_EMERALD = GUIDE_TABLES_EMERALD.copy(
    trainers = 146777636, learnsets = 0, wildHeaders = 150682136,
    probeTrainer = 265, probeName = "Roxanne", guide = GuideId.EPSILON_EMERALD,
    trainerStride = 36,
    wildLayout = WildLayout(24, 0, 1, 2, 4),
    mapGroups = 149068252
)

val GUIDE_TABLES_EPSILON_EMERALD_V1_0_3 = GUIDE_TABLES_EPSILON_EMERALD.copy(
    trainers = 146779300, wildHeaders = 150684292,
    mapGroups = 149070308
)

val GUIDE_TABLES_EPSILON_EMERALD_V1_0_4 = GUIDE_TABLES_EPSILON_EMERALD.copy(
    trainers = 146786892, wildHeaders = 150705420,
    mapGroups = 149077956
)

val GUIDE_TABLES_EPSILON_EMERALD_V1_0_5 = GUIDE_TABLES_EPSILON_EMERALD.copy(
    trainers = 146788184, wildHeaders = 150711428,
    mapGroups = 149083432
)

val GUIDE_TABLES_TEAM_ROCKET = GuideTables(
    trainers = 139982216, learnsets = 0, wildHeaders = 146975092,
    sb1FlagsOff = 7336, sb1VarsOff = 8044, flagBytes = 708,
    probeTrainer = 415, probeName = "BROCK", guide = GuideId.TEAM_ROCKET,
    trainerMon = TrainerMonLayout(24, 16, 4, 6, 2)
)

val GUIDE_TABLES_TEAM_ROCKET_V3 = GuideTables(
    trainers = 139518600, learnsets = 144117112, wildHeaders = 151621844,
    sb1FlagsOff = 7600, sb1VarsOff = 8574, flagBytes = 974,
    probeTrainer = 415, probeName = "BROCK", guide = GuideId.TEAM_ROCKET,
    trainerStride = 48, trainerNameOff = 23, trainerNameLen = 11,
    trainerSizeOff = 36, trainerPartyOff = 8,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    partyFlagsOff = 4, trainerClassOff = 0,
    expandedSpecies = true, extraSpecies = 168,
    splitPartyFlags = true
)

val GUIDE_TABLES_TEAM_ROCKET_V3_1 = GUIDE_TABLES_TEAM_ROCKET_V3.copy(
    trainers = 139523432, learnsets = 144136528, wildHeaders = 151642396
)

/**
 * trainerIdVar makes readSaveProgress add a two-entry bank under GBA_VAR_TRAINER_ID. That bank is
 * filled from four bytes at SaveBlock2 + 0x0A.
 */
val GUIDE_TABLES_WISHES = GuideTables(
    trainers = 138629972, learnsets = 141562452, wildHeaders = 149457572,
    sb1FlagsOff = 4720, sb1VarsOff = 5024, flagBytes = 304,
    probeTrainer = 885, probeName = "EDWARDS", guide = GuideId.WISHES,
    trainerStride = 56, trainerNameOff = 31, trainerNameLen = 13,
    trainerSizeOff = 45, trainerPartyOff = 8,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    partyFlagsOff = 4, trainerClassOff = 0,
    expandedSpecies = true, extraSpecies = 260,
    mapGroups = 150538040,
    trainerIdVar = true
)

/**
 * varCount 272 makes readSaveProgress read 544 bytes of vars from SaveBlock1 + 6652.
 */
val GUIDE_TABLES_MONOMYTH = GuideTables(
    trainers = 139160708, learnsets = 139486796, wildHeaders = 144453208,
    sb1FlagsOff = 6340, sb1VarsOff = 6652, flagBytes = 312, varCount = 272,
    probeTrainer = 1, probeName = "Tim", guide = GuideId.MONOMYTH,
    trainerMonStrides = listOf(12, 20, 12, 24), trainerMonLevelOff = 4,
    expandedSpecies = true,
    mapGroups = 143060696
)

val GUIDE_TABLES_MONOMYTH_V1_1 = GUIDE_TABLES_MONOMYTH.copy(
    trainers = 139161868, learnsets = 139487956, wildHeaders = 144454276,
    mapGroups = 143061928
)

val GUIDE_TABLES_MONOMYTH_V1_2 = GUIDE_TABLES_MONOMYTH.copy(
    trainers = 139160672, learnsets = 139486768, wildHeaders = 144453184,
    guide = GuideId.MONOMYTH_V1_2,
    mapGroups = 143060836
)

val GUIDE_TABLES_DREAMSTONE = GuideTables(
    trainers = 140033404, learnsets = 0, wildHeaders = 151004284,
    sb1FlagsOff = 5260, sb1VarsOff = 5560, flagBytes = 300,
    probeTrainer = 12, probeName = "Inger", guide = GuideId.DREAMSTONE,
    trainerStride = 40, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 32, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(36, 12, 20, 22, 26),
    extraWildHeaders = listOf(139999204L),
    wildLayout = WildLayout(24, landOff = 4),
    mapGroups = 152596076
)

val GUIDE_TABLES_ELITE_REDUX_V2_65_3B = GUIDE_TABLES_ELITE_REDUX_V2_65_4_1B.copy(
    trainers = 144350656, wildHeaders = 150737876,
    mapGroups = 152541532
)

val GUIDE_TABLES_GHOST_GREY = GUIDE_TABLES_ULTRA_VIOLET.copy(
    wildHeaders = 154140928,
    probeName = "Aston", guide = GuideId.GHOST_GREY,
    mapGroups = 137701032
)

val GUIDE_TABLES_LETS_GO_PIKACHU = GUIDE_TABLES_ULTRA_VIOLET.copy(
    learnsets = 144742212, wildHeaders = 141781088,
    probeName = "Brock", guide = GuideId.LETS_GO,
    mapGroups = 137701032
)

val GUIDE_TABLES_LETS_GO_EEVEE = GUIDE_TABLES_LETS_GO_PIKACHU.copy(
    wildHeaders = 141863964
)

val GUIDE_TABLES_SWORD_SHIELD = GuideTables(
    trainers = 136571592, learnsets = 161435032, wildHeaders = 143844360,
    probeTrainer = 414, probeName = "Milo", guide = GuideId.SWORD_SHIELD,
    learnsetCfru = true,
    mapGroups = 142282768
)

val GUIDE_TABLES_GS_CHRONICLES = GuideTables(
    trainers = 136571592, learnsets = 159241788, wildHeaders = 144905828,
    probeTrainer = 321, probeName = "Falkner", guide = GuideId.GS_CHRONICLES,
    learnsetCfru = true,
    mapGroups = 137701032
)

val GUIDE_TABLES_ORANGE_ISLANDS = GuideTables(
    trainers = 136571592, learnsets = 136697780, wildHeaders = 144814512,
    probeTrainer = 1, probeName = "CISSY", guide = GuideId.ORANGE_ISLANDS,
    mapGroups = 137701032
)

/**
 * Private base whose three table addresses are 0. Each public copy below supplies its own
 * trainers, learnsets, wildHeaders and mapGroups.
 */
private val GUIDE_TABLES_RECHARGED_YELLOW = GuideTables(
    trainers = 0, learnsets = 0, wildHeaders = 0,
    sb1FlagsOff = 3836, sb1VarsOff = 4136, flagBytes = 300,
    probeTrainer = 414, probeName = "Brock", guide = GuideId.RECHARGED_YELLOW,
    trainerStride = 36, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 31, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(32, 12, 20, 22, 26),
    wildSet = 32
)

val GUIDE_TABLES_RECHARGED_YELLOW_V1_8_0 = GUIDE_TABLES_RECHARGED_YELLOW.copy(
    trainers = 140919668, learnsets = 143038752, wildHeaders = 144057928,
    guide = GuideId.RECHARGED_YELLOW_V180,
    mapGroups = 144922352
)

val GUIDE_TABLES_RECHARGED_YELLOW_V1_9_0 = GUIDE_TABLES_RECHARGED_YELLOW.copy(
    trainers = 140907896, learnsets = 143037404, wildHeaders = 144058384,
    guide = GuideId.RECHARGED_YELLOW_V190,
    mapGroups = 144922456
)

val GUIDE_TABLES_RECHARGED_YELLOW_V1_9_4 = GUIDE_TABLES_RECHARGED_YELLOW.copy(
    trainers = 141825268, learnsets = 143954912, wildHeaders = 144977544,
    guide = GuideId.RECHARGED_YELLOW_V194,
    mapGroups = 145842744
)

val GUIDE_TABLES_RECHARGED_YELLOW_V1_9_7 = GUIDE_TABLES_RECHARGED_YELLOW.copy(
    trainers = 141985608, learnsets = 144122352, wildHeaders = 145145220,
    mapGroups = 146010420
)

/**
 * Private base. Its zero addresses and mapGroups are all replaced by each public copy that
 * follows.
 */
private val GUIDE_TABLES_RECHARGED_EMERALD = GUIDE_TABLES_EMERALD.copy(
    trainers = 0, learnsets = 0, wildHeaders = 0,
    sb1FlagsOff = 4932, sb1VarsOff = 5232,
    probeName = "Roxanne", guide = GuideId.RECHARGED_EMERALD,
    trainerStride = 36, trainerNameOff = 19, trainerNameLen = 11,
    trainerSizeOff = 31, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(32, 12, 20, 22, 26),
    mapGroups = 0,
    wildSet = 32
)

val GUIDE_TABLES_RECHARGED_EMERALD_V2_2_5 = GUIDE_TABLES_RECHARGED_EMERALD.copy(
    trainers = 141601060, learnsets = 143494548, wildHeaders = 144962972,
    mapGroups = 145966776
)

val GUIDE_TABLES_RECHARGED_EMERALD_V2_2_8 = GUIDE_TABLES_RECHARGED_EMERALD.copy(
    trainers = 141608868, learnsets = 143502380, wildHeaders = 144970292,
    mapGroups = 145974096
)

/**
 * Moves both save offsets 4 bytes later than the base and swaps in its own wildLayout.
 */
val GUIDE_TABLES_RECHARGED_EMERALD_REBALANCED_V2_2_8 = GUIDE_TABLES_RECHARGED_EMERALD.copy(
    trainers = 141610676, learnsets = 143504304, wildHeaders = 144975688,
    sb1FlagsOff = 4936, sb1VarsOff = 5236,
    wildLayout = WildLayout(36, 0, 2, 4, 6),
    mapGroups = 145981700
)

val GUIDE_TABLES_MARIOMON_V1_5_1 = GuideTables(
    trainers = 138507104, learnsets = 138886556, wildHeaders = 142391824,
    sb1FlagsOff = 5224, sb1VarsOff = 5524, flagBytes = 300,
    probeTrainer = 102, probeName = "PEACH", guide = GuideId.MARIOMON,
    trainerStride = 44, trainerNameOff = 19, trainerNameLen = 12,
    trainerSizeOff = 31, trainerPartyOff = 4,
    trainerMon = TrainerMonLayout(32, 12, 20, 22, 26),
    expandedSpecies = true,
    mapGroups = 141132316
)

val GUIDE_TABLES_MARIOMON_V1_5_2 = GUIDE_TABLES_MARIOMON_V1_5_1.copy(
    trainers = 138508272, learnsets = 138887728, wildHeaders = 142393028,
    mapGroups = 141133488
)

val GUIDE_TABLES_MARIOMON_V1_3 = GUIDE_TABLES_MARIOMON_V1_5_1.copy(
    trainers = 138436396, learnsets = 138812432, wildHeaders = 142274760,
    mapGroups = 141033876
)

val GUIDE_TABLES_MARIOMON_V1_2_2 = GUIDE_TABLES_MARIOMON_V1_5_1.copy(
    trainers = 138436460, learnsets = 138812496, wildHeaders = 142274788,
    mapGroups = 141033940
)

val GUIDE_TABLES_MARIOMON_V1_2_1 = GUIDE_TABLES_MARIOMON_V1_5_1.copy(
    trainers = 138436492, learnsets = 138812528, wildHeaders = 142274820,
    mapGroups = 141033972
)

/**
 * Decides in a fixed order. A wildSetVars entry for the map wins first. Next, timeOfDayWild gives
 * its setOf result, or wildSet when setOf yields null. Last, nightWild gives 1 at night and 0 by
 * day where it applies. Every other case gives 0.
 */
fun GuideTables.wildSetOf(group: Int, num: Int, p: SaveProgress?): Int {
    // Packs the map into one key the same way as the wildSetVars keys. For example, group 24 and
    // map 106 give 6250.
    val byMap = wildSetVars[(group shl 8) or num]
    // Without save progress, a map listed in wildSetVars falls back to set 0.
    if (byMap != null) return p?.variable(byMap) ?: 0
    val tod = timeOfDayWild
    if (tod != null) {
        // When timeOfDayWild is set, nightWild is never consulted, even for maps it would cover.
        return tod.setOf(p) ?: wildSet
    }
    // A nightWild that does not apply to this map, or no nightWild at all, gives set 0.
    return nightWild?.takeIf { it.applies(group, num) }?.let { if (it.isNight(p)) 1 else 0 } ?: 0
}

/** The wild set used at the other time of day, or null when the map has none. */
fun GuideTables.otherTimeSetOf(group: Int, num: Int, p: SaveProgress?): Int? {
    // Flips between the night set and the fallback set. For example, with night 1 and fallback 0,
    // a current set of 1 returns 0. When setOf yields null, control falls through to the nightWild
    // check.
    timeOfDayWild?.let { tod -> tod.setOf(p)?.let { return if (it == tod.night) tod.fallback else tod.night } }
    // A map listed in wildSetVars never gets an other-time set here, because its set comes from a
    // var.
    val night = nightWild
        ?.takeUnless { (group shl 8) or num in wildSetVars }
        ?.takeIf { it.applies(group, num) } ?: return null
    // Returns the set not in use now, the opposite of what wildSetOf returns from the nightWild
    // branch.
    return if (night.isNight(p)) 0 else 1
}

/**
 * True when the probe trainer's name matches (only checked if [byName]) and the wild header table
 * doesn't start with 0xFF. Any failed read counts as no match.
 */
fun guideTablesMatchRom(c: MemoryReader, t: GuideTables, byName: Boolean = true): Boolean = runCatching {
    // Worked example with trainers 140355660, probeTrainer 8, stride 36 and name offset 19:
    // 140355660 + 288 + 19 = 140355967. Converting the stride to Long keeps the product in Long
    // arithmetic.
    val nameAddr = t.trainers + t.probeTrainer * t.trainerStride.toLong() + t.trainerNameOff
    // In the pointer case the first read fetches four bytes, u32le turns them into the name's
    // address, and the second read fetches the name.
    val bytes = if (t.trainerNamePtr) c.readCoreMemory(u32le(c.readCoreMemory(nameAddr, 4), 0), t.trainerNameLen) else c.readCoreMemory(nameAddr, t.trainerNameLen)
    (!byName || Gen3Text.decode(bytes) == t.probeName) && (c.readCoreMemory(t.wildHeaders, 1)[0].toInt() and 0xFF) != MAP_GROUP_UNDEFINED
}.getOrDefault(false)

/** null unless SaveBlock1 resolves into work RAM. */
fun readSaveProgress(c: MemoryReader, cfg: NativeConfig, t: GuideTables): SaveProgress? {
    // Each read below is made relative to this base.
    val base = saveBlock1(c, cfg)
    // The range is half-open, so 0x03FFFFFF passes and 0x04000000 does not. Returning null here
    // skips every save read.
    if (base !in 0x02000000L until 0x04000000L) return null
    val flagBytes = c.readCoreMemory(base + t.sb1FlagsOff, t.flagBytes)
    // Vars are two bytes each, so a varCount of 257 reads 514 bytes.
    val varBytes = c.readCoreMemory(base + t.sb1VarsOff, t.varCount * 2)
    // Rounds the flag count up to whole bytes. For example, 8192 flags read 1024 bytes and 9 flags
    // read 2 bytes.
    val bankBytes = t.flagBanks.map { b -> b to c.readCoreMemory(base + b.sb1Off, (b.count + 7) / 8) }
    // Each entry is paired with its SaveBank so SaveProgress knows where the bytes belong.
    val varBankBytes = t.varBanks.map { b -> b to c.readCoreMemory(base + b.sb1Off, b.count * 2) }
    val nw = t.nightWild
    // When a table sets both, nightWild's hour address is used.
    val hourVar = nw?.hourAddr ?: t.timeOfDayWild?.hourAddr
    val hourBank = hourVar?.let {
        val hour = c.readCoreMemory(it, 1)
        // The bank is built with the same value as GBA_VAR_HOUR and holds one two-byte entry: the
        // hour byte then a zero byte. An empty read stores 0xFF in place of the hour.
        SaveBank(0x10000, 0L, 1) to byteArrayOf(if (hour.isNotEmpty()) hour[0] else (-1).toByte(), 0)
    }
    // Built only when trainerIdVar is set. Its four bytes fill two two-byte entries starting at
    // GBA_VAR_TRAINER_ID.
    val tid = if (t.trainerIdVar) SaveBank(GBA_VAR_TRAINER_ID, 0L, 2) to c.readCoreMemory(saveBlock2(c, cfg) + 0x0A, 4) else null
    // Var banks go in this order: table banks, then the hour bank, then the trainer id bank.
    // listOfNotNull drops whichever of the last two is absent.
    return SaveProgress(flagBytes, varBytes, bankBytes, varBankBytes + listOfNotNull(hourBank) + listOfNotNull(tid))
}
