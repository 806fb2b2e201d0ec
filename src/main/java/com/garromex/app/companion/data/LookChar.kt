/*
 * Lists each player character with its engine, gender, tags and display names, and derives an
 * overworld tag, a head-art name and an opposite-gender partner from those fields.
 */
package com.garromex.app.companion.data

enum class LookChar(
    val engine: LookEngine,
    val female: Boolean,
    val frontTag: Int,
    val backTag: Int,
    val label: String,
    val game: String,
) {
    RED(LookEngine.FIRERED, false, 0x87, 0x00, "RED", "FIRERED"),
    LEAF(LookEngine.FIRERED, true, 0x88, 0x01, "LEAF", "LEAFGREEN"),
    BRENDAN(LookEngine.EMERALD, false, 0x47, 0x00, "BRENDAN", "EMERALD"),
    MAY(LookEngine.EMERALD, true, 0x48, 0x01, "MAY", "EMERALD"),
    RS_BRENDAN(LookEngine.RUBY, false, 0x00, 0x00, "BRENDAN", "RUBY"),
    RS_MAY(LookEngine.RUBY, true, 0x01, 0x01, "MAY", "SAPPHIRE"),
    GOLD(LookEngine.HEART_AND_SOUL, false, 0x00, 0x00, "GOLD", "HNS"),
    KRIS(LookEngine.HEART_AND_SOUL, true, 0x00, 0x00, "KRIS", "HNS"),
    ;

    /**
     * Depends only on gender, so RED and MAY share 0x1100.
     */
    val owTag get() = if (female) 0x1110 else 0x1100

    /**
     * For example, RS_MAY gives "player_rs_may".
     */
    val headArt get() = "player_${name.lowercase()}"

    // The character of the other gender on the same engine.
    val counterpart: LookChar
        get() = LookChar.entries.first { it.engine == engine && it.female != female }

    companion object {
        /**
         * Each engine has one male and one female entry, so every pair matches.
         */
        fun of(engine: LookEngine, female: Boolean) =
            entries.first { it.engine == engine && it.female == female }

        /**
         * Returns null for a null or unknown name.
         */
        fun byName(name: String?) = entries.find { it.name == name }
    }
}
