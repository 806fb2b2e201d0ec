package com.garromex.app.companion.data

/** A bank of [count] consecutive ids starting at [firstId], stored at [sb1Off]. */
data class SaveBank(val firstId: Int, val sb1Off: Long, val count: Int)
