package com.garromex.app.companion.kits

import com.garromex.app.companion.data.BoundlessBlack2

/**
 * Per-build data for the Boundless Black 2 trick.
 * Every address belongs to one ROM build, so a kit names them for one revision; it may name a
 * `base` build first and override single fields.
 */
internal object KitBoundless {
    private val FIELDS = listOf(
        "arm9Crc", "arm9Size",
        "chart", "newSpecies", "itemIconGaps", "itemIconGapCount", "newMachines", "itcmInArm9", "ramShift",
    )

    /** The `[boundless]` section over the parent's fields: the named build when `base`
     *  names one, the kit's own fields over that, or just the parent's when the table is missing. */
    fun fields(t: KitTomlTable?, path: String, parent: Map<String, Long>): Map<String, Long> {
        // A copy, so changes here never reach the parent's map. A missing table returns the
        // parent's fields unchanged.
        val map = parent.toMutableMap()
        if (t == null) return map
        for ((key, value) in t.entries) {
            // `base` writes every field of that build at once. A field the kit gives earlier in
            // the table is overwritten; one given after it wins.
            if (key == "base") {
                val name = (value as? KitValue.Str)?.value ?: fail(t, key, path, "should be a string")
                val b = BoundlessBlack2.BUILDS.firstOrNull { it.version == name }
                    ?: fail(t, key, path, "is one of the builds the app knows: ${BoundlessBlack2.BUILDS.joinToString { it.version }}")
                map.putAll(of(b))
            } else {
                if (key !in FIELDS) fail(t, key, path, "isn't something [boundless] has (${FIELDS.joinToString()} and base)")
                map[key] = (value as? KitValue.Num ?: fail(t, key, path, "should be a number")).value
            }
        }
        return map
    }

    /** Reports a bad key at the line it was given on, or the table's line. */
    private fun fail(t: KitTomlTable, key: String, path: String, why: String): Nothing =
        throw KitError("Line ${t.lines[key] ?: t.line}: `$path.$key` $why")

    /** The finished build; every field needs a value by now. */
    @Throws(KitError::class)
    fun build(f: Map<String, Long>, path: String, game: KitGame, name: String?): BoundlessBlack2.Build {
        // Checked before any `u` call, because `u` reads with `getValue`, which would fail without
        // a kit message on a missing key.
        FIELDS.firstOrNull { it !in f }?.let {
            throw KitError("[$path] needs $it (or a `base` build that has it)")
        }
        val arm9Size = u(f, path, "arm9Size", 0x80000L..0x200000L)
        // Every value in this range fits in an Int, so the `toInt()` calls below lose nothing.
        val ramRange = 0L..0x400000L
        val ramShift = u(f, path, "ramShift", 0L..0x10000L)
        // For example, 0x10 passes and 0x12 is rejected.
        if (ramShift % 4 != 0L) throw KitError("`$path.ramShift` is a multiple of 4")
        return BoundlessBlack2.Build(
            version = game.gameVersion ?: name ?: "kit",
            sha1 = game.sha1s.firstOrNull().orEmpty(),
            arm9Crc = u(f, path, "arm9Crc", 0L..0xffffffffL),
            chart = u(f, path, "chart", ramRange).toInt(),
            newSpecies = u(f, path, "newSpecies", ramRange).toInt(),
            itemIconGaps = u(f, path, "itemIconGaps", ramRange).toInt(),
            itemIconGapCount = u(f, path, "itemIconGapCount", 0L..540L).toInt(),
            newMachines = u(f, path, "newMachines", ramRange).toInt(),
            itcmInArm9 = u(f, path, "itcmInArm9", ramRange).toInt(),
            ramShift = ramShift,
            arm9Size = arm9Size,
        )
    }

    /** The build's fields under their kit names. */
    private fun of(b: BoundlessBlack2.Build): Map<String, Long> = mapOf(
        "arm9Crc" to b.arm9Crc,
        "arm9Size" to b.arm9Size,
        "chart" to b.chart.toLong(),
        "newSpecies" to b.newSpecies.toLong(),
        "itemIconGaps" to b.itemIconGaps.toLong(),
        "itemIconGapCount" to b.itemIconGapCount.toLong(),
        "newMachines" to b.newMachines.toLong(),
        "itcmInArm9" to b.itcmInArm9.toLong(),
        "ramShift" to b.ramShift,
    )

    @Throws(KitError::class)
    private fun u(f: Map<String, Long>, path: String, k: String, range: LongRange): Long {
        val v = f.getValue(k)
        // For example: `boundless.chart` (0x500000) is 0x0 to 0x400000.
        if (v !in range) throw KitError("`$path.$k` (0x${v.toString(16)}) is ${range.first.hex()} to ${range.last.hex()}")
        return v
    }

    private fun Long.hex() = "0x" + toString(16)
}
