package com.garromex.app.companion.data

/**
 * A roster record read from [addr]; [isParty] marks a record from the party block.
 */
data class RosterSlot(
    val addr: Long,
    val isParty: Boolean,
    val record: ByteArray,
)
