package com.garromex.app.companion.data

/*
 * Type ids and type-chart multipliers of the running game, from its type names and chart
 * (activeTypeNames, activeTypeEffectiveness: attacking * 100 + defending -> percent, 100 when
 * absent). 255 (0xFF) stands for "no type".
 */

private const val NO_TYPE = 255

/** The id of the type named [label] in the running game, 255 when no type has that name. */
fun typeIdOf(label: String): Int {
    val wanted = label.trim()
    if (wanted.isEmpty()) return NO_TYPE
    return activeTypeNames.entries.firstOrNull { it.value.equals(wanted, ignoreCase = true) }?.key ?: NO_TYPE
}

/** The chart percentage of attacking type [attack] against one defending type; 100 when absent. */
private fun chartPct(attack: Int, defend: Int): Int =
    activeTypeEffectiveness[attack * 100 + defend] ?: 100

/**
 * The percentage of attacking type [attack] against a defender of types [type1] and [type2]
 * (255 for none; a repeated type counts once). 100 when the attacking type is unknown.
 */
fun typeMultiplierPct(attack: Int, type1: Int, type2: Int): Int =
    moveMultiplierPct("", attack, type1, type2, NO_TYPE)

/**
 * The percentage of a move named [move] of type [moveType] against a defender of up to three
 * types: the product of the chart entries of each distinct type. 100 when the move's type is
 * unknown.
 */
@Suppress("UNUSED_PARAMETER")
fun moveMultiplierPct(move: String, moveType: Int, type1: Int, type2: Int, type3: Int): Int {
    if (moveType == NO_TYPE) return 100
    var pct = 100
    for (t in listOf(type1, type2, type3).filter { it != NO_TYPE }.distinct())
        pct = pct * chartPct(moveType, t) / 100
    return pct
}

/** The type move [move] of listed type [typeId] takes when used by a mon of [userTypes]. */
@Suppress("UNUSED_PARAMETER")
fun moveTypeFor(move: String, typeId: Int, userTypes: List<Int>): Int = typeId
