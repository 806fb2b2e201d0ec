/*
 * Holds one item's id, name and chance, with optional icon asset and count.
 */
package com.garromex.app.companion.data

data class BallChance(val itemId: Int, val name: String, val iconAsset: String?, val chance: Double, val count: Int?)
