package com.garromex.app.companion.data

/**
 * Gen 1 current-box layout: count byte, species list with terminator,
 * then the mons, OT names and nicknames.
 */
data class Gen1BoxLayout(
    val curBox: Long,
    val activeBox: Long,
    val numBoxes: Int = 12,
    val slots: Int = 20,
    val nameLength: Int = 11,
    val perBank: Int = 6,
) {
    /**
     * With the defaults this is 20 + 2 + 20 * (11 * 2 + 33) = 1122 bytes.
     */
    val boxSize: Int get() = slots + 2 + slots * (nameLength * 2 + 33)
    val monsOff: Int get() = 2 + slots
    val nicknamesOff: Int get() = monsOff + slots * (33 + nameLength)
}
