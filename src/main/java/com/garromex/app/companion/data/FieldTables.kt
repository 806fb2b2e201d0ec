/*
 * Declares one module-internal table per build for each kind of field feature. Each kind has its
 * own type (FieldItemFns, FlyFns, FlightFns, FlashFns, TradeEvoFns, GuideTables, TmFns), so one
 * kind's table cannot be passed where another kind is expected.
 */
package com.garromex.app.companion.data

/*
 * Per-build field tables that the code reads but whose values are not in the tree: the field
 * item, fly, flight, flash, TM, trade-evolution and guide tables of the retail builds and hacks.
 * Like the NATIVE_* configs they are lateinit and never assigned here, so reading one before it is
 * assigned throws UninitializedPropertyAccessException.
 */

internal lateinit var FIELD_ITEMS_EMERALD: FieldItemFns
/**
 * The REV0 and REV1 suffixes keep a separate table for each cart revision of the same game, so
 * whoever assigns or reads them must choose the entry by revision as well as by game code.
 */
internal lateinit var FIELD_ITEMS_FIRERED_REV1: FieldItemFns
internal lateinit var FIELD_ITEMS_LEAFGREEN_REV0: FieldItemFns
internal lateinit var FIELD_ITEMS_LEAFGREEN_REV1: FieldItemFns

/**
 * Only two fly tables are declared, so a build not named here has no FlyFns to read at all.
 */
internal lateinit var FLY_EMERALD: FlyFns
internal lateinit var FLY_FIRERED_REV1: FlyFns

/**
 * There are forty-three flight tables, one per build named in the suffix. A build released in
 * several versions has one entry per version (the _V suffixes), because each table is tied to
 * exactly one build.
 */
internal lateinit var FLIGHT_AMETHYST: FlightFns
internal lateinit var FLIGHT_AMETHYST_V141: FlightFns
internal lateinit var FLIGHT_AMETHYST_V143: FlightFns
internal lateinit var FLIGHT_ASH_GRAY: FlightFns
internal lateinit var FLIGHT_EMERALD: FlightFns
internal lateinit var FLIGHT_EMERALD_KAIZO: FlightFns
internal lateinit var FLIGHT_EMERALD_LEGACY: FlightFns
internal lateinit var FLIGHT_FIRERED_REV0: FlightFns
internal lateinit var FLIGHT_FIRERED_REV1: FlightFns
internal lateinit var FLIGHT_GAIA: FlightFns
internal lateinit var FLIGHT_GHOST_GREY: FlightFns
internal lateinit var FLIGHT_GLAZED: FlightFns
internal lateinit var FLIGHT_GS_CHRONICLES: FlightFns
internal lateinit var FLIGHT_HEART_AND_SOUL: FlightFns
internal lateinit var FLIGHT_IMPERIUM: FlightFns
internal lateinit var FLIGHT_LAZARUS: FlightFns
internal lateinit var FLIGHT_LEAFGREEN_REV0: FlightFns
internal lateinit var FLIGHT_LEAFGREEN_REV1: FlightFns
internal lateinit var FLIGHT_LETS_GO: FlightFns
internal lateinit var FLIGHT_MARIOMON_V1_5: FlightFns
internal lateinit var FLIGHT_MARIOMON_V1_5_2: FlightFns
internal lateinit var FLIGHT_ODYSSEY: FlightFns
internal lateinit var FLIGHT_ORANGE_ISLANDS: FlightFns
internal lateinit var FLIGHT_QUETZAL: FlightFns
internal lateinit var FLIGHT_QUETZAL_ES: FlightFns
internal lateinit var FLIGHT_QUETZAL_ES_V1: FlightFns
internal lateinit var FLIGHT_QUETZAL_V1: FlightFns
internal lateinit var FLIGHT_RADICAL_RED: FlightFns
internal lateinit var FLIGHT_ROCKET_EDITION: FlightFns
internal lateinit var FLIGHT_ROWE: FlightFns
internal lateinit var FLIGHT_ROYAL_SAPPHIRE: FlightFns
internal lateinit var FLIGHT_RUBY: FlightFns
internal lateinit var FLIGHT_SAPPHIRE: FlightFns
internal lateinit var FLIGHT_SEAGLASS: FlightFns
internal lateinit var FLIGHT_SOULGOLD: FlightFns
internal lateinit var FLIGHT_SOULGOLD_V1_2: FlightFns
internal lateinit var FLIGHT_SOULGOLD_V1_2B: FlightFns
internal lateinit var FLIGHT_SOULGOLD_V1_2C: FlightFns
internal lateinit var FLIGHT_SOULGOLD_V1_2_1: FlightFns
internal lateinit var FLIGHT_SWORD_SHIELD: FlightFns
internal lateinit var FLIGHT_TMT2: FlightFns
internal lateinit var FLIGHT_ULTRA_VIOLET: FlightFns
internal lateinit var FLIGHT_UNBOUND: FlightFns

/**
 * There are twenty-one flash tables, and each release suffix is its own entry, as with the flight
 * tables. Any one left unassigned throws on first read, so a caller that cannot be sure it was set
 * should test ::NAME.isInitialized first.
 */
internal lateinit var FLASH_EMERALD: FlashFns
internal lateinit var FLASH_EMERALD_LEGACY: FlashFns
internal lateinit var FLASH_FIRERED_REV0: FlashFns
internal lateinit var FLASH_FIRERED_REV1: FlashFns
internal lateinit var FLASH_HEART_AND_SOUL: FlashFns
internal lateinit var FLASH_IMPERIUM: FlashFns
internal lateinit var FLASH_LAZARUS: FlashFns
internal lateinit var FLASH_LEAFGREEN_REV0: FlashFns
internal lateinit var FLASH_LEAFGREEN_REV1: FlashFns
internal lateinit var FLASH_RECHARGED_EMERALD_REBALANCED_V2_2_8: FlashFns
internal lateinit var FLASH_RECHARGED_EMERALD_V2_2_5: FlashFns
internal lateinit var FLASH_RECHARGED_EMERALD_V2_2_8: FlashFns
internal lateinit var FLASH_RUBY: FlashFns
internal lateinit var FLASH_RUBY_REV0: FlashFns
internal lateinit var FLASH_SAPPHIRE: FlashFns
internal lateinit var FLASH_SAPPHIRE_REV0: FlashFns
internal lateinit var FLASH_SOULGOLD: FlashFns
internal lateinit var FLASH_SOULGOLD_V1_2: FlashFns
internal lateinit var FLASH_SOULGOLD_V1_2B: FlashFns
internal lateinit var FLASH_SOULGOLD_V1_2C: FlashFns
internal lateinit var FLASH_SOULGOLD_V1_2_1: FlashFns

/**
 * These four TradeEvoFns tables carry the same four suffixes as the field-item tables, so both
 * groups are declared for exactly the same builds.
 */
internal lateinit var TRADE_EVO_EMERALD: TradeEvoFns
internal lateinit var TRADE_EVO_FIRERED_REV1: TradeEvoFns
internal lateinit var TRADE_EVO_LEAFGREEN_REV0: TradeEvoFns
internal lateinit var TRADE_EVO_LEAFGREEN_REV1: TradeEvoFns

/**
 * There are five guide tables, covering both revisions of the two builds with REV suffixes plus
 * the build without one.
 */
internal lateinit var GUIDE_TABLES_EMERALD: GuideTables
internal lateinit var GUIDE_TABLES_FIRERED_REV0: GuideTables
internal lateinit var GUIDE_TABLES_FIRERED_REV1: GuideTables
internal lateinit var GUIDE_TABLES_LEAFGREEN_REV0: GuideTables
internal lateinit var GUIDE_TABLES_LEAFGREEN_REV1: GuideTables

/**
 * There are thirteen TM tables. A build whose name appears both with and without a REV0 suffix has
 * two distinct entries, and nothing here makes the unsuffixed one stand in for the other.
 */
internal lateinit var TM_EMERALD: TmFns
internal lateinit var TM_EMERALD_LEGACY: TmFns
internal lateinit var TM_FIRERED_REV0: TmFns
internal lateinit var TM_FIRERED_REV1: TmFns
internal lateinit var TM_LEAFGREEN_REV0: TmFns
internal lateinit var TM_LEAFGREEN_REV1: TmFns
internal lateinit var TM_RECHARGED_EMERALD_REBALANCED_V2_2_8: TmFns
internal lateinit var TM_RECHARGED_EMERALD_V2_2_5: TmFns
internal lateinit var TM_RECHARGED_EMERALD_V2_2_8: TmFns
internal lateinit var TM_RUBY: TmFns
internal lateinit var TM_RUBY_REV0: TmFns
internal lateinit var TM_SAPPHIRE: TmFns
internal lateinit var TM_SAPPHIRE_REV0: TmFns
