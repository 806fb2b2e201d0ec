package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** The DS cores a game can be played on. */
enum class DsCore(val id: Int, val label: String) {
    AUTO(0, tk("AUTO")),
    MELONDS(1, "MELONDS"),
    DSPERATE(2, "DSPERATE"),
    BANANADS(3, "BANANADS");

    companion object {
        /**
         * These core numbers are separate from the entry ids: MELONDS.id is 1, but CORE_MELONDS is
         * 0. Never mix the two.
         */
        const val CORE_MELONDS = 0
        const val CORE_DSPERATE = 1
        const val CORE_BANANADS = 2

        /**
         * Any id that matches no entry falls back to AUTO.
         */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: AUTO

        /** The label of a core number as [runs] returns it. */
        fun labelOf(core: Int) = when (core) {
            // Only 1 and 2 get their own label. Every other number, 0 included, is labelled as
            // melonDS.
            1 -> DSPERATE.label
            2 -> BANANADS.label
            else -> MELONDS.label
        }

        /** The note shown for a feature the given core lacks. */
        fun unavailableOn(core: Int): String =
            if (core == CORE_BANANADS) "Unavailable on BANANADS" else "Unavailable on DSPERATE"

        /** What the picker offers: every core, BANANADS only where it runs. */
        fun offered() = entries.filter { it != BANANADS || bananaRuns }

        /** Whether the core has boosted speeds. */
        fun boosts(core: Int) = core != CORE_DSPERATE

        /** Whether the core has the expand mode. */
        fun hasExpand(core: Int) = core == CORE_MELONDS || core == CORE_BANANADS

        /** Whether the core offers a resolution setting. */
        fun hasResolution(core: Int) = core == CORE_MELONDS

        /** The device's situation, which decides what AUTO and BANANADS run as. */
        @Volatile var deviceWeak = false
        /**
         * runs() and offered() read this live. Unlike weak and sixtyFour, runs() takes no
         * parameter to override it.
         */
        @Volatile var bananaRuns = false
        @Volatile var is64Bit = true
    }

    /**
     * The core number this pick runs on. AUTO takes melonDS on a capable 64-bit
     * device and DSPERATE otherwise; BANANADS falls back to melonDS where it
     * cannot run.
     */
    fun runs(weak: Boolean = deviceWeak, sixtyFour: Boolean = is64Bit): Int = when (this) {
        MELONDS -> CORE_MELONDS
        // A weak device or a 32-bit one both run DSPERATE.
        AUTO -> if (!weak && sixtyFour) CORE_MELONDS else CORE_DSPERATE
        DSPERATE -> CORE_DSPERATE
        // This reads bananaRuns directly, whatever is passed for weak and sixtyFour.
        BANANADS -> if (bananaRuns) CORE_BANANADS else CORE_MELONDS
    }

    /** The label, with AUTO naming what it runs. */
    fun valueLabel(): String = if (this == AUTO) "$label: ${labelOf(runs())}" else label
}
