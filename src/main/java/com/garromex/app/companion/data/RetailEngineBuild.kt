package com.garromex.app.companion.data

/**
 * Addresses and expected values identifying one retail engine build.
 */
class RetailEngineBuild(
    val id: String,
    val code: String,
    val rev: Int,
    val retailCrc: Int,
    val actionCursor: Long,
    val moveCursor: Long,
    val partyMenu: Long,
    val playerParty: Long,
    /** Comma-separated hex ROM words. */
    wideRow: String,
    /** Row slots that are set to zero when they cannot be proven. */
    val optionalSlots: Set<Int>,
    /** Encoded RAM sites, see [parse]. */
    ram: String,
    /** Encoded ROM sites, see [parse]. */
    rom: String,
) {
    companion object {
        /** Bytes read before and after a site's user address. */
        const val BEFORE = 12
        const val AFTER = 14
    }

    class Site(val user: Int, val pool: Int, val crc: Int)

    val row: IntArray = wideRow.split(',').map { it.toLong(16).toInt() }.toIntArray()

    val ramSites: List<Pair<Long, List<Site>>> by lazy { parse(ram) }

    val romSites: List<Pair<Int, List<Site>>> by lazy {
        parse(rom).map { (key, sites) -> key.toInt() to sites }
    }

    private fun parse(text: String): List<Pair<Long, List<Site>>> =
        text.split(*charArrayOf()).filter { it.isNotEmpty() }.map { entry ->
            val key = entry.substringBefore('=').toLong(16)
            val sites = entry.substringAfter('=').split(',').filter { it.isNotEmpty() }.map { site ->
                val fields = site.split(*charArrayOf())
                Site(fields[0].toInt(16), fields[1].toInt(16), fields[2].toLong(16).toInt())
            }
            key to sites
        }
}
