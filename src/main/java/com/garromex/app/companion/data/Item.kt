package com.garromex.app.companion.data

/** 背包里的一格道具。 */
data class Item(val itemId: Int, val quantity: Int, val pocket: Int = 0)
