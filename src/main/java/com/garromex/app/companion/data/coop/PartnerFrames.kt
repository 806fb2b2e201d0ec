package com.garromex.app.companion.data.coop

/**
 * Maps the wire's movement mode and facing onto the partner artifact's frame table.
 *
 * Frame order (see [PartnerArt]):
 *   0-8   WALK   9-17 RUN   18-26 MACH   27-35 ACRO   36-38 SURF (down/up/side)
 *
 * Mode 4 is surfing, which has no step frames.
 */
object PartnerFrames {
    private const val SHEET = 9   // frames per mode block
    private const val SURF_BASE = 36
    /** First blob frame, following the 39 sheet frames. */
    private const val BLOB_BASE = 39

    fun index(mode: Int, facing: Int, stepping: Boolean, foot: Int): Int {
        val d = dir(facing)
        if (mode == 4) return SURF_BASE + d                                          // 36-38, no step
        // Mode blocks are 9 frames each: 0 walk, 9 run, 18 mach, 27 acro.
        val base = mode * SHEET
        if (!stepping) return base + d                                               // still, feet together
        val footIdx = d * 2 + (foot and 1)                                           // 0..5: two step frames per direction
        // Still frames take base+0..2 and step frames base+3..8. For example, run (1) facing up,
        // foot 1 gives 9 + 3 + 1*2 + 1 = 15.
        return base + 3 + footIdx
    }

    /** The blob frame for surfing at [facing], or -1 when [mode] is not surfing. */
    fun blob(mode: Int, facing: Int): Int =
        if (mode == 4) BLOB_BASE + dir(facing) else -1

    /**
     * Facings 3 and 4 share the side frame, and any other value falls to down.
     */
    private fun dir(facing: Int): Int = when (facing) { 3, 4 -> 2; 2 -> 1; else -> 0 } // side 2, up 1, down 0
}
