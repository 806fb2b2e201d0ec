/*
 * Builds lazily created GameText values for German, French, Italian and Spanish Yellow, plus
 * German Red/Blue, from each language's species, move, item and map name tables. All of them go
 * through one private helper, which gives every language an empty list, an empty int array and the
 * same Yellow map-section and move data.
 */
package com.garromex.app.companion.data

val YELLOW_DE_TEXT: GameText by lazy {
    yellowText(
        speciesNamesYellowDe, moveNamesYellowDe, itemNamesYellowDe, mapNamesYellowDe,
    )
}
/** German Yellow's text, except that the Team Rocket hide-out is named "ROCKET HQ". */
val RED_BLUE_DE_TEXT: GameText by lazy {
    yellowText(
        speciesNamesYellowDe, moveNamesYellowDe, itemNamesYellowDe,
        mapNamesYellowDe.mapValues { (_, name) ->
            if (name == "TEAM ROCKET HQ") "ROCKET HQ" else name
        },
    )
}
val YELLOW_FR_TEXT: GameText by lazy {
    yellowText(
        speciesNamesYellowFr, moveNamesYellowFr, itemNamesYellowFr, mapNamesYellowFr,
    )
}
val YELLOW_IT_TEXT: GameText by lazy {
    yellowText(
        speciesNamesYellowIt, moveNamesYellowIt, itemNamesYellowIt, mapNamesYellowIt,
    )
}
val YELLOW_ES_TEXT: GameText by lazy {
    yellowText(
        speciesNamesYellowEs, moveNamesYellowEs, itemNamesYellowEs, mapNamesYellowEs,
    )
}

/**
 * Wraps each table in a lambda that returns it unchanged.
 */
private fun yellowText(
    species: Map<Int, String>,
    moves: Map<Int, String>,
    items: Map<Int, String>,
    maps: Map<Int, String>,
) = GameText(
    { species },
    { moves },
    { items },
    emptyList(),
    { maps },
    { IntArray(0) },
    { mapSecDataYellow },
    { moveDataYellow },
)
