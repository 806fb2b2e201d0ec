package com.garromex.app.companion.data

/** [national] is the national dex number, [species] the internal species id. */
data class DexEntry(val national: Int, val species: Int, val category: String, val heightDm: Int, val weightHg: Int, val description: String,
                    val type1: Int,
                    val type2: Int,
                    val baseStats: List<Int>,
                    val abilities: List<String>,
                    val hiddenAbility: String? = null,
                    val catchRate: Int,
                    val genderRatio: Int,
                    val eggGroups: List<String>,
                    val heightIn: Int? = null,
                    /** 10 × lbs. */
                    val weightLbs10: Int? = null,
                    val type3: Int = 255) {
    /** Type names from [type1], [type2] and [type3]. */
    val types: List<String>
        get() = monTypes(type1, type2, type3)
}
