package com.garromex.app.companion.kits

/**
 * The tricks a kit can ask for, by their kit key.
 *
 * @param places how many places the trick takes.
 */
enum class KitFeature(val key: String, val places: IntRange) {
    WILD_ENCOUNTERS("wildEncounters", 1..1),
    INSTANT_TEXT("instantText", 1..2),
    REUSABLE_TMS("reusableTms", 1..3),
    HM_FREE("hmFree", 2..2),
    EXP_SHARE("expShare", 1..1),
    LEVEL_CAP("levelCap", 1..1),
    LOW_HP_BEEP("lowHpBeep", 1..1),
    FIELD_POISON("fieldPoison", 1..1),
    POKEMON_CENTER("pokemonCenter", 1..1);

    fun placesText(): String {
        // The plural follows the lower bound: 1..2 gives "1 to 2 places", 2..2 gives "2 places".
        val s = if (places.first > 1) "s" else ""
        return if (places.first == places.last) "${places.first} place$s" else "${places.first} to ${places.last} places"
    }

    /**
     * Null for a key no feature has.
     */
    companion object { fun byKey(k: String): KitFeature? = entries.firstOrNull { it.key == k } }
}
