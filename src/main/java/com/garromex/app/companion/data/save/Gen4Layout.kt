/*
 * Holds one set of save-file offsets and sizes per gen-4 game variant, so readers such as
 * Gen4SaveData can find each field by asking its layout instead of hard-coding addresses.
 * Parameters left out of an entry take the defaults, such as 18 boxes and the dex tables starting
 * at 0x44. A few values are derived from the stored ones, such as the first party record and a
 * bitmask with one bit per box. languageByte turns a species number into its language-byte slot,
 * or returns -1 when there is none.
 */
package com.garromex.app.companion.data.save

/**
 * Every byte offset that differs between the gen-4 save layouts. Same fields; different
 * addresses and sizes.
 */
enum class Gen4Layout(
    val label: String,
    val generalSize: Int, val pcOff: Int, val pcSize: Int,
    val trainer: Int, val party: Int, val aprijuice: Int,
    val boxes: Int, val boxStride: Int, val curBox: Int, val boxNames: Int, val modifiedFlags: Int,
    val bag: Int, val pocketSizes: IntArray,
    val dex: Int, val dexLanguages: Int, val dexInternational: Int,
    val dexUnownCaught: Int, val dexPichu: Int, val dexRotom: Int,
    val dexShaymin: Int, val dexGiratina: Int,
    val dexNational: Int,
    val region: String,
    /** Language bytes exist only for the species in [MEISTER_SPECIES], in that order. */
    val meisterLanguages: Boolean = false,
    val boxCount: Int = 18,
    val dexSeen: Int = 0x44,
    val dexGender0: Int = 0x84,
    val dexGender1: Int = 0xC4,
    val languageLast: Int = 493,
    val dexSpinda: Int = 0x104,
    val dexForms: Int = 0x108,
    val dexUnownSeen: Int = 0x10C,
    val dexDeoxys: Int = 0x3C,
) {
    HGSS(
        "HEARTGOLD / SOULSILVER", 0xF628, 0xF700, 0x12310,
        0x64, 0x90, 0x620, 0x0, 0x1000, 0x12000,
        0x12008, 0x12004, 0x644,
        intArrayOf(0xA5, 0x32, 0x65, 0xC, 0x28, 0x40, 0x18, 0x1E),
        0x12B8, 0x144, 0x335,
        0x128, 0x33E, 0x338, 0x33C, 0x33D, 0x337,
        "JOHTO",
    ),
    /**
     * PC offset equals the general size (0xCF2C), so the PC block starts exactly where the general
     * block ends.
     */
    PLATINUM(
        "PLATINUM", 0xCF2C, 0xCF2C, 0x121E4,
        0x68, 0x98, -1, 0x4, 0xFF0, 0,
        0x11EE4, -1, 0x630,
        intArrayOf(0xA5, 0x32, 0x64, 0xC, 0x28, 0x40, 0xF, 0x1E),
        0x1328, 0x128, -1, -1, -1,
        0x31C, 0x320, 0x321, 0x319, "SINNOH",
    ),
    /**
     * Sets meisterLanguages, so languageByte finds slots by position in MEISTER_SPECIES instead of
     * by species number.
     */
    DP(
        "DIAMOND / PEARL", 0xC100, 0xC100, 0x121E0,
        0x64, 0x90, -1, 0x4, 0xFF0, 0,
        0x11EE4, -1, 0x624,
        intArrayOf(0xA5, 0x32, 0x64, 0xC, 0x28, 0x40, 0xF, 0x1E),
        0x12DC, 0x129, -1, -1, -1,
        -1, -1, -1, 0x139, "SINNOH",
        meisterLanguages = true,
    ),
    /**
     * Has 30 boxes, so allBoxesModified is (1L shl 30) - 1 = 0x3FFFFFFF, and its seen and gender
     * tables sit further along.
     */
    HEARTFELT(
        "HEARTFELT GOLD", 0xFFA0, 0x10000, 0x1E4FC,
        0x64, 0x90, 0x620, 0x0, 0x1000, 0x1E000,
        0x1E008, 0x1E004, 0x644,
        intArrayOf(0xF5, 0x5C, 0x65, 0xC, 0x28, 0x40, 0x1A, 0x1E),
        0x14A8, 0x144, 0x335, 0x128, 0x33E, 0x338, 0x33C, 0x33D, 0x337,
        "JOHTO", boxCount = 30, dexSeen = 0x400, dexGender0 = 0x500, dexGender1 = 0x600,
    ),
    /**
     * dexLanguages is -1, so languageByte returns -1 for every species in this layout.
     */
    ORIGIN(
        "ORIGIN HEARTGOLD", 0xF7CC, 0xF800, 0x18408,
        0x64, 0x90, 0x620, 0x0, 0x1000, 0x18000,
        0x18008, 0x18004, 0x644,
        intArrayOf(0xA5, 0x32, 0x97, 0xC, 0x28, 0x40, 0x18, 0x1E),
        0x13A8, -1, 0x365, 0x348, 0x36E, 0x368, 0x36C, 0x36D, 0x367, "JOHTO",
        boxCount = 24, dexSeen = 0xCC, dexGender0 = 0x194, dexGender1 = 0x25C,
        dexSpinda = 0x324, dexForms = 0x328, dexUnownSeen = 0x32C, dexDeoxys = 0xC4,
    );

    /** First party record, past the party header. */
    val partyMons: Int get() = party + 8

    val sinnohSave: Boolean get() = this == PLATINUM || this == DP

    /** Every box's modified flag set at once. `(1 << n) - 1` wraps at 32 boxes. */
    val allBoxesModified: Long get() = (1L shl boxCount) - 1

    /** Language-byte slot for this species, or -1. */
    fun languageByte(species: Int): Int {
        // Species above languageLast (493 by default) have no slot.
        if (species > languageLast || dexLanguages < 0) return -1
        if (meisterLanguages) {
            val i = MEISTER_SPECIES.indexOf(species)
            // Species 25 is at index 1, so on DP its slot is 0x129 + 1 = 0x12A.
            return if (i < 0) -1 else dexLanguages + i
        }
        // On HGSS, species 25 maps to 0x144 + 25 = 0x15D.
        return dexLanguages + species
    }

    /**
     * Position in MEISTER_SPECIES is the slot index, so inserting or reordering an entry moves the
     * slot of every species after it.
     */
    companion object {
        /** Species that have a language byte when [meisterLanguages] is set, in slot order. */
        val MEISTER_SPECIES = intArrayOf(
            23, 25, 54, 77, 120, 129, 202, 214, 215, 216, 228, 278, 287, 315,
        )
    }
}
