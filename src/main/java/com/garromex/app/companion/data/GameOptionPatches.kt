package com.garromex.app.companion.data

/**
 * Every in-ROM option this app applies, seen as one contract: the enabled
 * groups are applied in order from one [RomOptionPatcher.unpatch], and a group
 * that cannot be applied alongside the others is left out.
 */
object GameOptionPatches {

    data class Result(
        val tms: Boolean,
        val text: Boolean,
        val hm: Boolean = false,
        val full: Boolean = false,
        val cap: Boolean = false,
        val beep: Boolean = false,
        val poison: Boolean = false,
        val run: Boolean = false,
        val wild: Boolean = false,
        val evo: Boolean = false,
    )

    /**
     * Empty sites, a null patch, or a null cap / a level outside 1..99 skip
     * their group.
     */
    fun apply(
        host: RomOptionPatcher,
        sites: List<ReusableTms.Site>,
        text: InstantText.Patch?,
        hm: HmFree.Patch? = null,
        full: ExpShare.Found? = null,
        cap: LevelCap.Found? = null,
        level: Int = 0,
        beepOff: InstantText.Patch? = null,
        poisonOff: InstantText.Patch? = null,
        run: InstantText.Patch? = null,
        wildOff: InstantText.Patch? = null,
        evo: HmFree.Patch? = null,
    ): Result {
        /**
         * all stops at the first failed write, leaving the group's earlier writes in the ROM; the
         * reset below clears them.
         */
        fun writes(list: List<InstantText.Write>): Boolean =
            list.all { host.patch(it.addr, it.expect, it.addr, it.value) }

        /**
         * Index i here, in groups and in the Result fields must name the same option; reorder all
         * three together.
         */
        val enabled = listOf(
            sites.isNotEmpty(),
            text != null,
            hm != null,
            full != null,
            cap != null && level in 1..99,
            beepOff != null,
            poisonOff != null,
            run != null,
            wildOff != null,
            evo != null,
        )
        /**
         * Each lambda runs only when its enabled flag holds, which keeps every !! on a non-null
         * value.
         */
        val groups = listOf<() -> Boolean>(
            { sites.all { host.patch(it.at, it.expect, it.branch, it.value) } },
            { writes(text!!.writes) },
            { writes(hm!!.writes) },
            { writes(full!!.full) },
            { writes(LevelCap.writes(cap!!, level)) },
            { writes(beepOff!!.writes) },
            { writes(poisonOff!!.writes) },
            { writes(run!!.writes) },
            { writes(wildOff!!.writes) },
            { writes(evo!!.writes) },
        )
        val applied = BooleanArray(groups.size)

        // Start from a clean ROM and apply the enabled groups in order. When a
        // group fails, the ROM is reset and the groups applied so far are
        // re-applied; the first of them that now fails is dropped and the reset
        // repeats until they all go in again.
        host.unpatch()
        for (i in groups.indices) {
            if (!enabled[i]) continue
            // A group that fails is not retried and stays false in applied.
            if (!groups[i]()) {
                while (true) {
                    host.unpatch()
                    // Replays kept groups in index order; stops once every one goes in on a fresh
                    // ROM.
                    val broken = groups.indices.firstOrNull { applied[it] && !groups[it]() } ?: break
                    applied[broken] = false
                }
                continue
            }
            applied[i] = true
        }
        return Result(
            applied[0], applied[1], applied[2], applied[3], applied[4],
            applied[5], applied[6], applied[7], applied[8], applied[9],
        )
    }
}
