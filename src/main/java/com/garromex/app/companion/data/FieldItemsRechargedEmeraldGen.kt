/*
 * Defines three FieldItemFns layouts, one per build, each passing its values positionally plus a
 * nested PartyItemFns, with callSites, callDepth, levelCap, levels and partyLevel named. All three
 * use the same small values: 16417, 18, levelCap 21, levels, partyLevel, and, inside PartyItemFns,
 * 408, setOf(6, 4), 33816560 and callDepth 9.
 */
package com.garromex.app.companion.data

/**
 * Field-item layouts for Pokémon Emerald Shiny and Hard Modes (Recharged Games
 * Project): v2.2.5, v2.2.8 and the Rebalanced v2.2.8 build.
 */
val FIELD_ITEMS_RECHARGED_EMERALD_V2_2_5: FieldItemFns = FieldItemFns(
    135111724L,
    135111864L,
    135375668L,
    135376676L,
    135982996L,
    16417,
    143308880L,
    listOf(1824179152L, 1909874861L, 1430114409L, 4040287842L, 1976812916L),
    PartyItemFns(
        135699744L,
        135701204L,
        null,
        135705500L,
        135376228L,
        33780680L,
        33780677L,
        33816560L,
        408,
        setOf(6, 4),
        listOf(919604238L, 2196704860L, 3200908725L, 3933335969L),
        callSites = setOf(135404140L, 135404224L, 135404252L, 135404636L),
        callDepth = 9
    ),
    18,
    levelCap = 21,
    levels = listOf(16469, 16462),
    partyLevel = 16466
)

/**
 * Compared with v2.2.5, every large address-like value shifts upward, such as 135111724 to
 * 135114632. The outer Long list keeps only its last entry, and the PartyItemFns list keeps only
 * its middle two.
 */
val FIELD_ITEMS_RECHARGED_EMERALD_V2_2_8: FieldItemFns = FieldItemFns(
    135114632L,
    135114780L,
    135379184L,
    135380232L,
    135989564L,
    16417,
    143316712L,
    listOf(2933588048L, 3338426589L, 3509289406L, 3636773372L, 1976812916L),
    PartyItemFns(
        135704284L,
        135705764L,
        null,
        135710188L,
        135379780L,
        33780680L,
        33780677L,
        33816560L,
        408,
        setOf(6, 4),
        listOf(1110217396L, 2196704860L, 3200908725L, 430611170L),
        callSites = setOf(135407764L, 135407848L, 135407876L, 135408264L),
        callDepth = 9
    ),
    18,
    levelCap = 21,
    levels = listOf(16469, 16462),
    partyLevel = 16466
)

/**
 * Shares both Long lists with v2.2.8 but shifts every large value again. The PartyItemFns pair
 * 33780680/33780677 becomes 33780700/33780697, still three apart.
 */
val FIELD_ITEMS_RECHARGED_EMERALD_REBALANCED_V2_2_8: FieldItemFns = FieldItemFns(
    135114892L,
    135115040L,
    135379484L,
    135380528L,
    135989848L,
    16417,
    143318568L,
    listOf(2933588048L, 3338426589L, 3509289406L, 3636773372L, 1976812916L),
    PartyItemFns(
        135705072L,
        135706552L,
        null,
        135710976L,
        135380076L,
        33780700L,
        33780697L,
        33816560L,
        408,
        setOf(6, 4),
        listOf(1110217396L, 2196704860L, 3200908725L, 430611170L),
        callSites = setOf(135408088L, 135408172L, 135408200L, 135408588L),
        callDepth = 9
    ),
    18,
    levelCap = 21,
    levels = listOf(16469, 16462),
    partyLevel = 16466
)
