package com.garromex.app.companion.data

/** Where and how the game keeps its PC boxes. */
data class PcStorageLayout(
    val boxes: Int = 14,
    val recordSize: Int = 9 * 8 + 8,
    val format: BoxRecordFormat = BoxRecordFormat.ENCRYPTED,
    /** null = the vanilla record array. */
    val cfru: CfruStorage? = null,
    val direct: Boolean = false,
    val expansionSpecies: PcSpeciesInfo? = null,
    val monsOff: Int = 4,
    val currentBoxOff: Int = 0,
    val magic: Long = 0L,
    val plainIvs: Int = 40,
) {
    // Byte size of the storage block: fixed for CFRU, else the records plus box data.
    val size: Int get() = if (cfru != null) 0x83D0 else monsOff + boxes * 30 * recordSize + boxes * 10
}
