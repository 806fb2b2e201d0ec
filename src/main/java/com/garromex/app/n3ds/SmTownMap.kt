package com.garromex.app.n3ds

import com.garromex.app.companion.data.RomArt
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pokémon Sun/Moon 3DS island maps, decoded with the gen-6 ETC texture decoder.
 *
 * Nothing here is bundled: everything is decoded on-device from the user's own `.3ds` dump.
 */
object SmTownMap {

    /** Output bitmap size, matching the map renderer. */
    const val SIZE = 256

    /** The four SM islands. */
    private const val ISLANDS = 4

    /** World → map pixels, as applied by [spot]. */
    const val SCALE = 0.0059f
    const val OFFSET_X = -11.99f
    const val OFFSET_Y = -26.09f

    fun asset(island: Int) = "n3ds/sm/land_$island.png"

    /**
     * For example, x = 3000 gives 3000 * 0.0059 - 11.99 = 5.71.
     */
    fun spot(x: Float, z: Float) = x * SCALE + OFFSET_X to z * SCALE + OFFSET_Y

    /** The named places of the outdoor zones on [island], each at the average of its zones' arrival
     *  points, in map pixels. Points outside the map are left out. */
    fun places(zones: Zones, island: Int, placeOf: (Int) -> String): List<Triple<String, Float, Float>> =
        buildMap {
            zones.island.indices.forEach { zone ->
                if (zones.island[zone] != island || !zones.outdoor[zone]) return@forEach
                val x = zones.arrivalX.getOrElse(zone) { Float.NaN }
                val y = zones.arrivalY.getOrElse(zone) { Float.NaN }
                // Missing arrival arrays read as NaN, so zones without a point are dropped rather
                // than placed at 0.
                if (x.isNaN() || y.isNaN() || x !in 0f..SIZE.toFloat() || y !in 0f..SIZE.toFloat()) return@forEach
                // Zones without a place name are skipped.
                val place = placeOf(zone).takeIf { it.isNotBlank() } ?: return@forEach
                // Zones sharing a place name are pooled, and places keep the order in which each
                // first appears.
                getOrPut(place) { mutableListOf() } += x to y
            }
        }.map { (place, points) ->
            Triple(place, points.map { it.first }.average().toFloat(), points.map { it.second }.average().toFloat())
        }

    private val zoneCache = HashMap<String, Zones?>()

    /** Per-zone island, outdoor flag and arrival point, read from the zone table at
     *  [N3dsLayout.SM.zonesPath]. */
    class Zones(
        val island: IntArray,
        val outdoor: BooleanArray,
        /** Map pixels of each zone's arrival point. */
        val arrivalX: FloatArray = floatArrayOf(),
        val arrivalY: FloatArray = floatArrayOf(),
    )

    /** The zone table from the user's own dump, cached against the file's path and size so repeated
     *  calls stay free and a different dump re-reads. Null when absent or unreadable. */
    fun zones(cart: File): Zones? {
        // The lock is held across the read, so concurrent callers read one dump once.
        synchronized(zoneCache) {
            val key = "${cart.absolutePath}:${cart.length()}"
            // A failed read is cached as null too, so it is not retried until the dump's path or
            // size changes.
            if (key !in zoneCache) zoneCache[key] = runCatching { readZones(cart) }.getOrNull()
            return zoneCache[key]
        }
    }

    // Field offsets inside one zone record.
    private const val ZONE_LAND_FLAG = 78
    private const val ZONE_ARRIVAL_X = 16
    private const val ZONE_ARRIVAL_Z = 24

    /** Reads each zone's island from its record, its world from the second table file, and its
     *  arrival point converted into map pixels. */
    private fun readZones(cart: File): Zones? =
        RomFs(cart).use { romFs ->
            val garc = romFs.read(N3dsLayout.SM.zonesPath) ?: return null
            val files = Gen6Text.garcFiles(garc) ?: return null
            val records = Gen6Text.unlz(files.getOrNull(0) ?: return null) ?: return null
            val worlds = Gen6Text.unlz(files.getOrNull(1) ?: return null) ?: return null
            // Integer division drops a trailing partial record.
            val count = records.size / N3dsLayout.SM.zoneRecord
            val table = littleEndian(records)
            val worldTable = littleEndian(worlds)
            val land = IntArray(count) {
                table.getShort(N3dsLayout.SM.zoneRecord * it + ZONE_LAND_FLAG).toInt() and 0xFFFF
            }
            val world = IntArray(count) {
                val at = it * 2
                // Zones past the end of the world table get world -1.
                if (at + 2 <= worlds.size) worldTable.getShort(at).toInt() and 0xFFFF else -1
            }
            // Each island's main world: the one most of its zones share (-1 when it has none).
            val mainWorld = (1..ISLANDS).associateWith { island ->
                (0 until count).filter { land[it] == island }.groupingBy { world[it] }.eachCount()
                    .maxByOrNull { it.value }?.key ?: -1
            }
            // Land values outside 1..ISLANDS become island 0, which no island query matches.
            val island = IntArray(count) { if (land[it] in 1..ISLANDS) land[it] else 0 }
            // A zone counts as outdoor when it lies in its island's main world.
            val outdoor = BooleanArray(count) { land[it] in 1..ISLANDS && world[it] == mainWorld[land[it]] }
            val arrivalX = FloatArray(count) {
                spot(arrival(table, it, ZONE_ARRIVAL_X), arrival(table, it, ZONE_ARRIVAL_Z)).first
            }
            val arrivalY = FloatArray(count) {
                spot(arrival(table, it, ZONE_ARRIVAL_X), arrival(table, it, ZONE_ARRIVAL_Z)).second
            }
            Zones(island, outdoor, arrivalX, arrivalY)
        }

    /** The raw world coordinate stored at [field] of zone record [zone]. */
    private fun arrival(zones: ByteBuffer, zone: Int, field: Int) =
        zones.getInt(zone * N3dsLayout.SM.zoneRecord + field).toFloat()

    /** Writes each island's `timg/land_0N.bflim` into [dir] as a PNG. Skips everything when the
     *  output is already current for this dump or nothing could be read. Returns true when it wrote. */
    fun extractTo(cart: File, dir: File): Boolean {
        // The marker sits beside island 1's PNG, named "land_1.png-built".
        val marker = File(dir, "${asset(1)}-built")
        // For example, "v1 1234567" for a 1234567-byte dump at VERSION 1.
        val stamp = "v$VERSION ${cart.length()}"
        if (marker.isFile && runCatching { marker.readText() }.getOrNull() == stamp) return false
        val pictures = runCatching { readPictures(cart) }.getOrNull() ?: return false
        // No marker is written here, so the next call tries again.
        if (pictures.isEmpty()) return false
        for ((island, map) in pictures) {
            val out = File(dir, asset(island)).apply { parentFile?.mkdirs() }
            // Write to a temp file, then rename, so a half-written file never takes the final name.
            val tmp = File("${out.path}.tmp").also { it.writeBytes(map.png()) }
            tmp.renameTo(out)
        }
        marker.parentFile?.mkdirs()
        // The marker is written last, so an interrupted run leaves no stamp and rebuilds next
        // time.
        marker.writeText(stamp)
        return true
    }

    internal fun readPictures(cart: File): Map<Int, RomArt.Image> =
        RomFs(cart).use { romFs ->
            val a234 = romFs.read("a/2/3/4") ?: return emptyMap()
            // Only the first file in the GARC is used.
            val archive = Gen6Text.garcFiles(a234)?.firstOrNull() ?: return emptyMap()
            val entries = sarc(Gen6Text.unlz(archive) ?: return emptyMap())
            (1..ISLANDS).mapNotNull { n -> entries["timg/land_0$n.bflim"]?.let(::flim)?.let { n to it } }.toMap()
        }

    // ─── SARC → raw FLIM → shared gen-6 bflim decode ───────────────────────────────────────────

    /** A SARC archive's named files, keyed by name. */
    private fun sarc(d: ByteArray): Map<String, ByteArray> {
        // The archive may sit after other bytes, so its base is the first "SARC" magic found;
        // every header offset below is relative to it, and no magic means an empty map.
        val base = (0..d.size - 4).firstOrNull { i ->
            d[i] == 0x53.toByte() && d[i + 1] == 0x41.toByte() && d[i + 2] == 0x52.toByte() && d[i + 3] == 0x43.toByte()
        } ?: return emptyMap()
        val bb = littleEndian(d)
        val dataOffset = bb.getInt(base + 0x0C)
        val fileCount = bb.getShort(base + 0x1A).toInt() and 0xFFFF
        val records = base + 0x20               // SFAT node table: 16 bytes each
        // Names start after the 16-byte nodes plus an 8-byte header, e.g. 3 files put them at
        // records + 48 + 8.
        val namesBase = records + fileCount * 16 + 8
        val out = HashMap<String, ByteArray>()
        for (i in 0 until fileCount) {
            val node = records + i * 16
            val nameOffset = bb.getInt(node + 0x04)
            val dataStart = bb.getInt(node + 0x08)
            val dataEnd = bb.getInt(node + 0x0C)
            // Nodes without bit 0x01000000 are skipped; for the rest, the low 16 bits index the
            // name table in 4-byte units.
            if (nameOffset and 0x01000000 == 0) continue
            val nameAt = namesBase + (nameOffset and 0xFFFF) * 4
            // A name runs to its first zero byte, or to the end of the data when none follows.
            val nameEnd = (nameAt until d.size).firstOrNull { d[it] == 0.toByte() } ?: d.size
            val name = String(d, nameAt, nameEnd - nameAt, Charsets.US_ASCII)
            val dataBase = base + dataOffset
            // Entries whose data runs past the archive are skipped.
            if (dataBase + dataEnd <= d.size && dataStart <= dataEnd) {
                out[name] = d.copyOfRange(dataBase + dataStart, dataBase + dataEnd)
            }
        }
        return out
    }

    /** A FLIM texture: ETC data ahead of a 40-byte FLIM tail. */
    private fun flim(f: ByteArray): RomArt.Image? {
        // Everything this reads is at fixed distances from the end, inside the 40-byte tail that
        // starts with "FLIM".
        if (f.size < 40 || String(f, f.size - 40, 4, Charsets.US_ASCII) != "FLIM") return null
        val b = littleEndian(f)
        val width = b.getShort(f.size - 12).toInt() and 0xFFFF
        val height = b.getShort(f.size - 10).toInt() and 0xFFFF
        val format = f[f.size - 6].toInt() and 0xFF
        val swizzle = f[f.size - 5].toInt() and 0xFF
        val decoded = Gen6TownMap.decodeEtc(f.copyOfRange(0, f.size - 40), width, height, format) ?: return null
        // Swizzle 8: transpose the decoded pixels.
        if (swizzle != 8) return decoded
        // Width and height swap, and each output row is `height` pixels long, so source pixel x *
        // width + y lands at y * height + x.
        return RomArt.Image(height, width).also { out ->
            for (x in 0 until height) for (y in 0 until width) out.argb[y * height + x] = decoded.argb[x * width + y]
        }
    }

    private fun littleEndian(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    /** Part of the extraction stamp; changing it makes stale output rebuild. */
    private const val VERSION = 1
}
