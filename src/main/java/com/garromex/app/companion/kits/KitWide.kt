package com.garromex.app.companion.kits

/** The kit's `[wide]` block: address overrides for the build whose CRC32 is [baseCrc],
 *  keyed by index into [FIELDS]. A key that isn't one of [FIELDS] is rejected. */
data class KitWide(val baseCrc: Int, val overrides: Map<Int, Int>) {
    /**
     * Works on a copy, so the caller's table is unchanged. An override whose index is past the end
     * of base is ignored, and the result always has base's length.
     */
    fun merge(base: IntArray): IntArray = base.copyOf().also { out ->
        overrides.forEach { (i, v) -> if (i < out.size) out[i] = v }
    }

    companion object {
        /** Field names by their index in the address table; null slots can't be overridden. */
        val FIELDS = listOf(
            "vmap", "map_header", "map_groups", "save_block1_ptr", "camera_offset",
            "object_events", "sprites", "coord_offset", "coord_offset_y", "sprite_order",
            "gmain", "controls_locked", "obj_gfx_info", "obj_palettes", "obj_facing",
            "sprite_pal_tags", "elevation_prio", null, null, null, null, null, null,
            "obj_gfx_tables", null, null, null, null, null, null, null, null, null,
            "transition_ptr", "quest_log", "expanded_flags",
        )

        private fun fail(t: KitTomlTable, key: String, msg: String): Nothing =
            throw KitError("Line ${t.lines[key] ?: t.line}: `wide.$key` $msg")

        internal fun read(t: KitTomlTable): KitWide {
            val crc = (t.entries["base"] as? KitValue.Str)?.value?.lowercase()
                ?.takeIf { it.matches(Regex("[0-9a-f]{8}")) }
                ?: fail(t, "base", "is the CRC32 of a game EXPAND knows (8 hex digits)")
            val out = linkedMapOf<Int, Int>()
            for ((key, v) in t.entries) {
                if (key == "base") continue
                // FIELDS holds nulls, but a string key never matches them, so null slots are
                // rejected here like unknown names.
                val i = FIELDS.indexOf(key).takeIf { it >= 0 }
                    ?: fail(t, key, "isn't an address EXPAND has")
                val n = (v as? KitValue.Num) ?: fail(t, key, "should be an address")
                if (!addressOk(n.value)) fail(t, key, "isn't in the GBA's RAM or ROM")
                // Every address that passes addressOk is at most 0x09FF_FFFF, so it fits in an
                // Int.
                out[i] = n.value.toInt()
            }
            // Parsed as a Long first, because 8 hex digits can exceed Int.MAX_VALUE; toInt then
            // wraps, e.g. "ffffffff" becomes -1.
            return KitWide(crc.toLong(16).toInt(), out)
        }

        /** Zero, or an address in the GBA's EWRAM, IWRAM or ROM. */
        fun addressOk(v: Long): Boolean =
            v == 0L || v in 0x0200_0000..0x0203_FFFF || v in 0x0300_0000..0x0300_7FFF ||
                v in 0x0800_0000..0x09FF_FFFF
    }
}
