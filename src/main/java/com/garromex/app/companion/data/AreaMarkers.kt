package com.garromex.app.companion.data

/**
 * Pure parsing logic for the Area Map item overlay. Bytes come from an injected `(address, len)`
 * reader, so this needs no Android.
 *
 * What is parsed:
 *  - The events block pointed to by the u32 at MapHeader +4 (20 bytes read). Its u8 at 0 is the
 *    object count, the u32 at +4 points at the 24-byte object entries: s16 x at +4, s16 y at +6,
 *    u32 script at +16, u16 flag at +20. An object is an item ball when its script is the table's
 *    item-ball script (item = u16 at +14) or a classic giver script (see [classicItem]).
 *  - Its u8 at +3 is the bg-event count, the u32 at +16 points at the 12-byte bg events: s16 x at 0,
 *    s16 y at +2, type u8 at +5 (7 = hidden item), item u16 at +8, id at +10 (u16 when the table says
 *    ids are wide, else one byte). The hidden item's flag is the table's base + that id.
 */
object AreaMarkers {

    enum class Kind { BALL, HIDDEN }
    /** @param x,y map coords (absolute, not view-relative); item = item id; flag = save flag that marks it collected. */
    data class Marker(val kind: Kind, val x: Int, val y: Int, val item: Int, val flag: Int)

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    /**
     * The Short round-trip sign-extends the u16, so 0xFFFF becomes -1 and the off-map checks
     * reject it.
     */
    private fun s16(b: ByteArray, o: Int) = u16(b, o).toShort().toInt()

    /**
     * All resolvable item pickups on [id]. [read] returns `len` bytes at a ROM address.
     * Never throws: any failure yields an empty list.
     */
    fun read(t: AreaMapTables, id: AreaMap.MapId, read: (Long, Int) -> ByteArray): List<Marker> =
        runCatching {
            val map = AreaMap.info(t, id, read) ?: return emptyList()
            val p = AreaMap.u32(read(map.header + 4, 4), 0)
            if (!AreaMap.inRom(p)) return emptyList()
            val eb = read(p, 20)
            buildList {
                addAll(balls(t, map, read, eb))
                addAll(hidden(t, map, read, eb))
            }
        }.getOrDefault(emptyList())

    private fun balls(t: AreaMapTables, map: AreaMap.MapInfo, read: (Long, Int) -> ByteArray, eb: ByteArray): List<Marker> {
        // The cap of 64 bounds the object read at 64 * 24 = 1536 bytes, whatever count byte is
        // present.
        val cnt = (eb[0].toInt() and 0xff).coerceAtMost(64)
        val o = AreaMap.u32(eb, 4)
        if (cnt == 0 || !AreaMap.inRom(o)) return emptyList()
        val objs = runCatching { read(o, cnt * 24) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<Marker>()
        for (i in 0 until cnt) {
            val e = i * 24
            val x = s16(objs, e + 4); val y = s16(objs, e + 6)
            if (x < 0 || x >= map.width || y < 0 || y >= map.height) continue          // off-map
            val script = AreaMap.u32(objs, e + 16)
            val flag = u16(objs, e + 20)
            // A zero itemBallScript means the table has none, so an entry whose script is also
            // zero must not match.
            if (t.extraRaw != 0L && script == t.extraRaw) {
                // generic item-ball: the item id sits in the object entry itself
                val item = u16(objs, e + 14)
                // Both the flag and the item must be non-zero for a generic item ball to be
                // listed.
                if (flag != 0 && item != 0) out += Marker(Kind.BALL, x, y, item, flag)
            } else {
                // A classic giver is kept even with flag 0, and collected() then never reports it
                // as taken.
                val item = classicItem(read, script) ?: continue
                out += Marker(Kind.BALL, x, y, item, flag)
            }
        }
        return out
    }

    /**
     * The classic giver script: `1A 00 80 <u16 item> 1A 01 80 .. .. 09 01` at script+0.
     * Reads the 12-byte head once; returns the non-zero item u16 at +3, or null when the
     * signature doesn't match.
     */
    private fun classicItem(read: (Long, Int) -> ByteArray, script: Long): Int? {
        if (!AreaMap.inRom(script)) return null
        // The size check keeps b_(11) from indexing past a short read.
        val b = runCatching { read(script, 12) }.getOrNull()?.takeIf { it.size >= 12 } ?: return null
        fun b_(o: Int) = b[o].toInt() and 0xff
        if (b_(0) != 0x1a || b_(1) != 0x00 || b_(2) != 0x80 ||
            b_(5) != 0x1a || b_(6) != 0x01 || b_(7) != 0x80 ||
            b_(10) != 0x09 || b_(11) != 0x01
        ) return null
        return u16(b, 3).takeIf { it != 0 }
    }

    private fun hidden(t: AreaMapTables, map: AreaMap.MapInfo, read: (Long, Int) -> ByteArray, eb: ByteArray): List<Marker> {
        val cnt = (eb[3].toInt() and 0xff).coerceAtMost(64)
        val o = AreaMap.u32(eb, 16)
        if (cnt == 0 || !AreaMap.inRom(o)) return emptyList()
        val ev = runCatching { read(o, cnt * 12) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<Marker>()
        for (i in 0 until cnt) {
            val e = i * 12
            // The infix `and` binds tighter than `!=`, so this masks first and then compares with
            // 7.
            if (ev[e + 5].toInt() and 0xff != 7) continue                       // only hidden items
            val x = s16(ev, e); val y = s16(ev, e + 2)
            if (x < 0 || x >= map.width || y < 0 || y >= map.height) continue
            val item = u16(ev, e + 8)
            if (item == 0) continue
            val idSlot = if (t.overworld) u16(ev, e + 10) else ev[e + 10].toInt() and 0xff
            // A negative base means the table has no hidden flags, so flag is 0. Otherwise the sum
            // wraps to 16 bits, e.g. 0xFFF0 + 0x20 gives 0x0010.
            out += Marker(Kind.HIDDEN, x, y, item, if (t.scale < 0) 0 else (t.scale + idSlot) and 0xffff)
        }
        return out
    }

    /** True once [progress] has [m]'s flag set; markers without a flag never count as collected. */
    fun collected(m: Marker, progress: SaveProgress?): Boolean =
        m.flag != 0 && progress?.flag(m.flag) == true

    /** True if [markers] still holds anything not collected under [progress]. */
    fun anyLeft(markers: List<Marker>, progress: SaveProgress?): Boolean =
        progress != null && markers.any { it.flag != 0 && !progress.flag(it.flag) }

    /** Marker whose tile centre is nearest [tileX],[tileY], within [radius] tiles.
     *  Returns null when nothing is within reach. */
    fun hit(markers: List<Marker>, tileX: Float, tileY: Float, radius: Float = 0.75f): Marker? {
        var best: Marker? = null
        // Squared distances avoid sqrt; the default radius gives 0.5625.
        var bd = radius * radius
        for (m in markers) {
            val dx = m.x + 0.5f - tileX; val dy = m.y + 0.5f - tileY
            val d = dx * dx + dy * dy
            // With `<=`, a later marker at an equal distance replaces the earlier one.
            if (d <= bd) { bd = d; best = m }
        }
        return best
    }
}
