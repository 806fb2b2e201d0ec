/*
 * Holds one CfruTables value per game build, filled by position with optional named overrides.
 * Variants are made with copy(), so each one keeps every field of its base table except the ones
 * it names.
 */
package com.garromex.app.companion.data.save

/**
 * Per-dump tables for the CFRU-family games. Builds that differ from a base table only
 * in a few fields are made with copy().
 */
val CFRU_UNBOUND = CfruTables(
    "unbound", 161352860L, 157723020L, 144968208L, 145189295L, 143090176L,
    144925592L, 161629564L, 157615236L, 161430138L, 161751020L, 161753898L, 145200480L,
    1294, 905, 161739672L, 498,
)

// French Unbound: only this field differs.
val CFRU_UNBOUND_FR = CFRU_UNBOUND.copy(boxFormatPostV130 = 135997824L)

// Spanish Unbound: only this field differs.
val CFRU_UNBOUND_ES = CFRU_UNBOUND.copy(initRs = 922)

/**
 * This table passes two fewer positional values than Unbound, so the last two Unbound sets come
 * from the class defaults.
 */
val CFRU_RADICAL_RED = CfruTables(
    "radical-red", 159095020L, 155206348L, 151990664L, 152379856L, 154927104L,
    151925440L, 159389532L, 155086260L, 159177136L, 159521008L, 159524024L, 152392012L,
    1376, 1025,
)

val CFRU_AMETHYST_V1_3_0 = CfruTables(
    "amethyst", 163325308L, 159789404L, 143858020L, 144401240L, 141744908L,
    143815416L, 163595664L, 159700424L, 163401532L, 163701944L, 163704606L, 144458140L,
    1268, 690,
    initEmRu = 100,
    initFl = 390,
)

/**
 * Starts from 1.3.0, so the name "amethyst", initEmRu = 100 and initFl = 390 carry over unchanged.
 */
val CFRU_AMETHYST_V1_4_1 = CFRU_AMETHYST_V1_3_0.copy(
    natureInit = 162104208L,
    speciesInit = 159797048L,
    boxFormatPostV130 = 144016280L,
    boxFormatFr = 144702632L,
    boxFormatEs = 143973660L,
    obfuscationKey = 162379984L,
    encryptionKey = 159700460L,
    pcBufferConvert = 162181884L,
    jukeboxCycleTable = 162488084L,
    jStatusResult = 162490862L,
    aegislashWildbyte = 144759532L,
    popupStringId = 1294,
)

/**
 * Chained from 1.4.1 rather than 1.3.0, so it keeps popupStringId = 1294 and the 1.4.1 keys and
 * init values.
 */
val CFRU_AMETHYST_V1_4_3 = CFRU_AMETHYST_V1_4_1.copy(
    boxFormatPostV130 = 144022156L,
    boxFormatFr = 144710328L,
    boxFormatEs = 143979536L,
    aegislashWildbyte = 144767228L,
)

/**
 * Like Unbound, this table passes all sixteen positional values.
 */
val CFRU_GS_CHRONICLES = CfruTables(
    "gs-chronicles", 158961176L, 155294044L, 164581992L, 164695011L, 150405120L,
    164538312L, 159241788L, 155190404L, 159039496L, 159363656L, 159366536L, 164706388L,
    1313, 910, 159352150L, 501,
)

val CFRU_SWORD_SHIELD = CfruTables(
    "sword-shield", 161151980L, 157385912L, 155920252L, 155974268L, 154927104L,
    155882276L, 161435032L, 157287092L, 161229830L, 161550964L, 161553884L, 155985128L,
    1268, 898,
    movesLoaded = 13,
)
