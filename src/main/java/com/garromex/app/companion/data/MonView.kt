package com.garromex.app.companion.data

/** One party slot, ready to draw. */
data class MonView(
    val species: Int,
    val name: String,
    val level: Int,
    val hp: Int,
    val maxHp: Int,
    val status: String,
    val types: List<String>,
    val iconAsset: String?,
    val genderSymbol: Int = 0,
    val isEgg: Boolean = false,
    val moves: List<MoveView> = emptyList(),
    /** Types that hit this mon super-effectively. */
    val weaknesses: List<TypeMatchup> = emptyList(),
    val resistances: List<TypeMatchup> = emptyList(),
    val immunities: List<TypeMatchup> = emptyList(),
    val exp: ExpProgress? = null,
    /** The personality value; 0 when not set. */
    val personality: Long = 0L,
    val stats: MonStats? = null,
    /** The numeric ability id (0 when not set). */
    val abilityId: Int = 0,
    val abilityName: String? = null,
    /** The held item name, null when none is held. */
    val heldItem: String? = null,
    /** The held item id (0 = none). */
    val heldItemId: Int = 0,
    val battleStats: List<Int>? = null,
    val statStages: List<Int>? = null,
    val nickname: String? = null,
    val shiny: Boolean = false,
    /** The Pokérus byte; the low four bits are nonzero while infected. */
    val pokerus: Int = 0,
    val evYield: List<Int>? = null,
) {
    /** The ailment tag for the party list: FNT when fainted, else the status, else PKRS when infected,
     *  else empty. */
    val partyAilment: String
        get() = if (hp == 0) "FNT" else status.ifEmpty { if ((pokerus and 0xF) != 0) "PKRS" else "" }

    /** The nickname when it reads as text, otherwise [name]. */
    val shownName: String get() =
        nickname?.takeIf { it.readsAsText() } ?: name

    /** Whether a nickname is set that differs from [name], ignoring case. */
    val renamed: Boolean
        get() = nickname != null && !nickname.equals(name, ignoreCase = true)
}
