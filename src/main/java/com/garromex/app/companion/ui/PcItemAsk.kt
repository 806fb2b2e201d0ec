/*
 * Pairs an item with a withdraw flag and a stack count.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.ItemView

internal data class PcItemAsk(val item: ItemView, val withdraw: Boolean, val stack: Int)
