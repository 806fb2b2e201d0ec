/*
 * Holds a tradable game, and its map form uses the same key names in toMap and of, so a map made
 * by toMap reads back as an equal value.
 */
package com.garromex.app.cloud

/** A tradable game, convertible to and from a plain map. */
data class TradeGame(
    val key: String,
    val title: String,
    val family: String,
    val national: Boolean,
    val linkRs: Boolean,
    val english: Boolean,
    val maxItem: Int = 0,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "key" to key,
        "title" to title,
        "family" to family,
        "national" to national,
        "linkRs" to linkRs,
        "english" to english,
        "maxItem" to maxItem,
    )

    companion object {
        // Only family is required: if it is missing or not a string, of returns null, while key
        // and title fall back to "". linkRs is true unless it is exactly false, but national and
        // english need exactly true, so {"family":"x"} gives linkRs true and national false. Any
        // Number works for maxItem, so 3.0 becomes 3.
        fun of(m: Map<*, *>?): TradeGame? {
            if (m == null) return null
            return TradeGame(
                key = m["key"] as? String ?: "",
                title = m["title"] as? String ?: "",
                family = m["family"] as? String ?: return null,
                national = m["national"] == true,
                linkRs = m["linkRs"] != false,
                english = m["english"] == true,
                maxItem = (m["maxItem"] as? Number)?.toInt() ?: 0,
            )
        }
    }
}
