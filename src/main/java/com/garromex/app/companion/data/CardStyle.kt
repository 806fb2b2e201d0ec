package com.garromex.app.companion.data

/** How a game's cards are painted. */
enum class CardStyle(
    /** Whether the style counts as a Hoenn one. */
    val hoenn: Boolean,
    /** The style's language letter; `E` unless the style names another. */
    val lang: Char = 'E',
) {
    /**
     * The Hoenn flag is set per entry, not by name: GLAZED, IMPERIUM, LEGACY, LAZARUS and SOULGOLD
     * count as Hoenn.
     */
    KANTO(false),
    HOENN(true),
    UNBOUND(false),
    GLAZED(true),
    IMPERIUM(true),
    LEGACY(true),
    LAZARUS(true),
    SOULGOLD(true),
    RECHARGED_YELLOW(false),
    RECHARGED_YELLOW_V1_9(false),
    /**
     * Only the localized entries pass a letter; all others take the default E.
     */
    KANTO_DE(false, 'D'),
    KANTO_FR(false, 'F'),
    KANTO_IT(false, 'I'),
    KANTO_ES(false, 'S'),
    LEAFGREEN_IT(false, 'I'),
    LEAFGREEN_ES(false, 'S'),
    HOENN_DE(true, 'D'),
    HOENN_FR(true, 'F'),
    HOENN_IT(true, 'I'),
    HOENN_ES(true, 'S'),
    CRYSTAL(false),
    GOLD_SILVER(false),
    RED_BLUE(false),
    RED_BLUE_DE(false, 'D'),
    RED_BLUE_FR(false, 'F'),
    RED_BLUE_IT(false, 'I'),
    RED_BLUE_ES(false, 'S'),
    YELLOW(false),
    YELLOW_DE(false, 'D'),
}
