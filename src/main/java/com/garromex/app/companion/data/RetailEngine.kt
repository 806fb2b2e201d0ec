package com.garromex.app.companion.data

/**
 * Verifies a known engine build against a live console image.
 *
 * Each site's surrounding bytes are CRC-checked with the pool word masked, and
 * the pool words found at matching sites are voted on.
 */
object RetailEngine {
    /** The matched build, whether its RAM sites were proven, and the observed ROM row. */
    class Proof(
        val build: RetailEngineBuild,
        val ramProven: Boolean,
        val wideRow: IntArray?,
        /** Every site that could not be verified. */
        val why: List<String>,
    )

    /**
     * @param read Returns [length] bytes at [addr], a shorter EOF-prefix, or
     *   null when the address cannot be read.
     * @return A proof for the matching build, or null when no build matches
     *   [code]/[rev].
     */
    fun check(
        code: String,
        rev: Int,
        read: (addr: Int, length: Int) -> ByteArray?,
    ): Proof? {
        val build = RETAIL_ENGINE_BUILDS.firstOrNull { it.code == code && it.rev == rev } ?: return null
        val failures = mutableListOf<String>()

        var ramProven = true
        for ((expected, sites) in build.ramSites) {
            val votes = votes(sites, read)
            val best = votes.maxByOrNull { it.value }
            val proven = best != null && best.value >= agree(sites.size) && best.key == expected.toInt()
            if (!proven) {
                failures += "RAM ${hex(expected, 8, true)}: ${votes[expected.toInt()] ?: 0}${sites.size}"
                ramProven = false
            }
        }

        if (!ramProven) return Proof(build, false, null, failures)

        val proven = build.row.copyOf()
        var complete = true
        for ((slot, sites) in build.romSites) {
            val votes = votes(sites, read)
            val total = votes.values.sum()
            val best = votes.maxByOrNull { it.value }
            val value = best?.key ?: 0
            val count = best?.value ?: 0
            val unique = best != null && count >= agree(sites.size) && count * 10 >= total * 9
            val safe = unique && value.toLong().and(0xFFFF_FFFFL) in 0x0800_0000L..0x09FF_FFFFL
            when {
                safe -> proven[slot] = value
                slot in build.optionalSlots -> proven[slot] = 0
                else -> {
                    failures += "$slot (${hex(build.row[slot], 8, true)}): $count${sites.size}"
                    complete = false
                }
            }
        }
        return Proof(build, true, if (complete) proven else null, failures)
    }

    private fun agree(count: Int): Int = if (count <= 2) count else maxOf(2, (count * 3 + 3) / 4)

    private fun votes(
        sites: List<RetailEngineBuild.Site>,
        read: (addr: Int, length: Int) -> ByteArray?,
    ): Map<Int, Int> {
        val votes = HashMap<Int, Int>()
        for (site in sites) {
            val window = read(site.user - RetailEngineBuild.BEFORE, RetailEngineBuild.BEFORE + RetailEngineBuild.AFTER)
                ?.takeIf { it.size >= RetailEngineBuild.BEFORE + RetailEngineBuild.AFTER }
                ?: continue
            val pointer = read(site.pool, 4)?.takeIf { it.size == 4 } ?: continue

            // The pool word itself is zeroed before the CRC check.
            val masked = window
            for (offset in 0 until 4) {
                val index = site.pool + offset - (site.user - RetailEngineBuild.BEFORE)
                if (index in masked.indices) masked[index] = 0
            }
            if (crc32(masked).toInt() != site.crc) continue
            val value = (pointer[0].toInt() and 0xFF) or
                ((pointer[1].toInt() and 0xFF) shl 8) or
                ((pointer[2].toInt() and 0xFF) shl 16) or
                ((pointer[3].toInt() and 0xFF) shl 24)
            votes[value] = (votes[value] ?: 0) + 1
        }
        return votes
    }

    /** [value] as [digits] hex digits, with a 0x in front when [prefix]. */
    private fun hex(value: Number, digits: Int, prefix: Boolean): String =
        (if (prefix) "0x" else "") + (value.toLong() and 0xFFFF_FFFFL).toString(16).uppercase().padStart(digits, '0')
}
