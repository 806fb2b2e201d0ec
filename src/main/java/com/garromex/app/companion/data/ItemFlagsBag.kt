/*
 * Bundles off, count and an Int-to-Int pockets map into one value object.
 */
package com.garromex.app.companion.data

/**
 * Being a data class, equality and copy cover all three properties.
 */
data class ItemFlagsBag(val off: Long, val count: Int, val pockets: Map<Int, Int>)
