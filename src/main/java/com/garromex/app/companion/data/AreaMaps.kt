package com.garromex.app.companion.data

/**
 * Wiring around [AreaMap]: resolve the active ROM's area-map
 * tables, check that they match the loaded game's memory,
 * then render and cache images for whichever maps are asked about.
 */
object AreaMaps {
    /** Boxes a possibly-null result so that it can be cached. */
    private class Optional<T>(val value: T)

    /** Downscale factor for mini images. */
    const val MINI_SCALE = 4

    /** Most entries kept in each image and marker cache. */
    private const val KEEP_IMAGES = 16

    /**
     * Guards checked, ok and the three LinkedHashMaps, which are not thread-safe. The areas map
     * handles its own locking.
     */
    private val lock = Any()

    /** Areas per map, including null results; cleared when the tables or the ROM change. */
    private val areas = LockedMap<AreaMap.MapId, Optional<AreaMap.Area?>>()

    @Volatile
    private var checked: AreaMapTables? = null

    @Volatile
    private var ok = false
    /**
     * These maps keep insertion order, so removing keys.first() evicts the oldest entry, not the
     * least recently read. With KEEP_IMAGES at 16, storing a 17th entry drops the first one
     * stored.
     */
    private val images = LinkedHashMap<AreaMap.MapId, Optional<RomArt.Image?>>()
    private val minis = LinkedHashMap<AreaMap.MapId, Optional<RomArt.Image?>>()

    /** Markers per map, bounded to [KEEP_IMAGES] entries. */
    private val markerCache = LinkedHashMap<AreaMap.MapId, List<AreaMarkers.Marker>>()

    /** Reads live core memory through the active reader. */
    private val read =
        { addr: Long, length: Int ->
            PokedexSource.reader.readCoreMemory(
                addr,
                length
            )
        }

    /** Tables for the active ROM if they match its memory, else null.
     * Re-checks the match only when the active tables change. */
    fun tables(): AreaMapTables? {
        val t = activeAreaMapTables() ?: return null
        synchronized(lock) {
            // This is data-class equality, so new tables with equal values keep the old verdict
            // and caches. Caches are cleared on any change because they were built from the
            // previous tables.
            if (checked != t) {
                // A failed match is remembered until the tables change or romChanged runs.
                ok = AreaMap.matches(t, read)
                checked = t
                areas.clear()
                images.clear()
                minis.clear()
                markerCache.clear()
            }
            return if (ok) t else null
        }
    }

    /** Cached lookups that never compute anything. */
    fun cachedArea(id: AreaMap.MapId): AreaMap.Area? = areas[id]?.value

    fun cachedImage(id: AreaMap.MapId): RomArt.Image? = synchronized(lock) { images[id]?.value }

    fun cachedMiniImage(id: AreaMap.MapId): RomArt.Image? = synchronized(lock) { minis[id]?.value }

    fun cachedMarkers(id: AreaMap.MapId): List<AreaMarkers.Marker> =
        synchronized(lock) { markerCache[id] }
            ?: emptyList()

    /** Markers for [id], or an empty list when the tables are missing or unverified. */
    fun markers(id: AreaMap.MapId): List<AreaMarkers.Marker> {
        // Reading happens outside the lock, so two callers may compute the same markers, and the
        // later store wins.
        synchronized(lock) { markerCache[id] }?.let { return it }
        // Missing or unverified tables return before anything is stored, so a later call tries
        // again.
        val ms = AreaMarkers.read(tables() ?: return emptyList<AreaMarkers.Marker>(), id, read)
        synchronized(lock) {
            markerCache[id] = ms
            while (markerCache.size > KEEP_IMAGES) markerCache.remove(markerCache.keys.first())
        }
        return ms
    }

    /** Area for [id] from the Gen 2, Gen 1 or verified tables, or null when
     * no tables apply. */
    fun area(id: AreaMap.MapId): AreaMap.Area? {
        areas[id]?.let { return it.value }
        val g2 = Gen2AreaMap.tables()
        // Gen 1 tables are consulted only when Gen 2 has none.
        val g1 = if (g2 == null) Gen1AreaMap.tables() else null
        val a =
            when {
                g2 != null -> Gen2AreaMap.area(g2, id)
                g1 != null -> Gen1AreaMap.area(g1, id)
                else -> AreaMap.area(tables() ?: return null, id, read)
            }
        // A null result is cached as well, so a map with no area is not looked up again.
        areas.set(id, Optional(a))
        return a
    }

    /** Composed (and cached) map image, or null when no tables apply. */
    fun image(id: AreaMap.MapId): RomArt.Image? {
        synchronized(lock) { images[id]?.let { return it.value } }
        val g2 = Gen2AreaMap.tables()
        val g1 = if (g2 == null) Gen1AreaMap.tables() else null
        val img =
            when {
                g2 != null -> Gen2AreaMap.render(g2, id, read)
                g1 != null -> Gen1AreaMap.render(g1, id)
                else -> AreaMap.render(tables() ?: return null, id, read)
            }
        synchronized(lock) {
            images[id] = Optional(img)
            while (images.size > KEEP_IMAGES) images.remove(images.keys.first())
        }
        return img
    }

    fun miniImage(id: AreaMap.MapId): RomArt.Image? {
        synchronized(lock) { minis[id]?.let { return it.value } }
        // Going through image() also fills the full-size image cache. A null image caches a null
        // mini.
        val mini = image(id)?.let { AreaMap.shrink(it, MINI_SCALE) }
        synchronized(lock) {
            minis[id] = Optional(mini)
            while (minis.size > KEEP_IMAGES) minis.remove(minis.keys.first())
        }
        return mini
    }

    /** Drop the verdict plus every cached area, marker list and map/mini-map
     * image, then reset the Gen 2 and Gen 1 maps too. */
    fun romChanged() {
        synchronized(lock) {
            checked = null
            ok = false
            areas.clear()
            images.clear()
            minis.clear()
            markerCache.clear()
        }
        Gen2AreaMap.romChanged()
        Gen1AreaMap.romChanged()
    }
}
