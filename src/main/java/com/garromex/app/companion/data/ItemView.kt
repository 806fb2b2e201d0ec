package com.garromex.app.companion.data

/**
 * A row in the item tab.
 *
 * [pocket] is the bag-pocket index; it defaults to 0 when not given.
 */
data class ItemView(
    val itemId: Int,
    val name: String,
    val quantity: Int,
    val iconAsset: String?,
    val pocket: Int = 0,
    val description: String = "",
)
