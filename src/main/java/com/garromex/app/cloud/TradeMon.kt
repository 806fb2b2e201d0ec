/*
 * Carries one traded creature's summary and converts it to and from a string-keyed map; toMap
 * writes each property under its own name, and of reads those same keys back.
 */
package com.garromex.app.cloud

data class TradeMon(
    val species: Int,
    val dex: Int,
    val level: Int,
    val name: String,
    val nickname: String?,
    val shiny: Boolean,
    val isEgg: Boolean,
    val types: List<Int>,
) {
    /**
     * A non-null nickname wins even when it is empty; name is used only when nickname is null.
     */
    val shown get() = nickname ?: name

    fun toMap(): Map<String, Any?> = mapOf(
        "species" to species, "dex" to dex, "level" to level, "name" to name,
        "nickname" to nickname, "shiny" to shiny, "isEgg" to isEgg, "types" to types,
    )

    companion object {
        /** Null when the map is null or has no numeric species; other fields
         *  fall back to defaults. */
        fun of(m: Map<*, *>?): TradeMon? {
            if (m == null) return null
            val species = (m["species"] as? Number)?.toInt() ?: return null
            return TradeMon(
                species,
                (m["dex"] as? Number)?.toInt() ?: 0,
                (m["level"] as? Number)?.toInt() ?: 1,
                m["name"] as? String ?: "",
                m["nickname"] as? String,
                m["shiny"] == true,
                m["isEgg"] == true,
                (m["types"] as? List<*>)?.map { (it as? Number)?.toInt() ?: 0 }
                    ?: listOf(0, 0),
            )
        }
    }
}
