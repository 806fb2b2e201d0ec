/*
 * Pairs an item number with its quantity as one immutable value.
 */
package com.garromex.app.companion.data.save

data class ItemStack(val item: Int, val quantity: Int)
