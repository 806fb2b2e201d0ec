/*
 * Reads Gen 3 text at ROM pointers through [source], or PokedexSource's reader when that is null,
 * and caches the cleaned result per pointer and buffer set; the other methods map mission records,
 * tables and items onto [text].
 */
package com.garromex.app.companion.data

object RomMissionText {
    private const val MAX_TEXT = 320
    @Volatile
    var source: MemoryReader? = null
    val reader: MemoryReader get() = source ?: PokedexSource.reader
    private val cache = LockedMap<String, String>()

    fun clear() = cache.clear()

    fun text(ptr: Long, buffers: Map<Int, String> = emptyMap()): String {
        if (!Gfx.inRom(ptr)) return ""
        // Buffers change the decoded text, so the same pointer with other buffers needs its own
        // cache entry.
        val key = "$ptr:$buffers"
        cache[key]?.let { return it }
        // If the 320-byte read fails, a shorter 64-byte read is tried before giving up.
        val raw = runCatching { reader.readCoreMemory(ptr, MAX_TEXT) }.getOrNull()
            ?: runCatching { reader.readCoreMemory(ptr, 64) }.getOrNull()
            ?: return ""
        val decoded = Gen3Text.decode(raw, buffers = buffers)
        val text =
            if (decoded.take(24).contains('\uFFFD') || decoded.count(Char::isLetter) < 2) ""
            else RomItemText.clean(decoded)
        cache[key] = text
        return text
    }

    fun name(rec: MissionRecord) = text(rec.name)

    fun description(m: Mission, log: MissionLog) =
        text(m.text, m.number?.let { log.names + (2 to it.toString()) } ?: log.names)

    fun remaining(t: MissionTable, m: Mission) = m.remaining?.let { days ->
        val suffix = text(t.remainingText).trim()
        if (suffix.isEmpty()) null else "$suffix $days"
    }

    fun reward(t: MissionTable, place: String) =
        text(t.rewardText, mapOf(2 to place, 3 to place))

    fun place(rec: MissionRecord) =
        rec.place.takeIf { it != 0L }?.let { text(it).ifEmpty { null } }

    fun itemName(item: MissionItem) = when {
        item.name != 0L -> text(item.name)
        item.iconIsSpecies -> speciesName(item.icon)
        item.keyIsSpecies -> speciesName(item.key)
        else -> ""
    }

    fun itemText(item: MissionItem) = text(item.text)
}
