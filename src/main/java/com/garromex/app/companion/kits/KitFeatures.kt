/*
 * Parses a kit's `[features]` TOML table into a KitFeatures and throws a KitError that names the
 * line and the dotted key at the first bad value. The `off` list is read first because every other
 * key is checked against it: a feature may be off or have places, never both. Each remaining key
 * must name a KitFeature and holds one inline place or a list of them. Each place becomes a
 * KitHint of ROM address and CRC32.
 */
package com.garromex.app.companion.kits

/**
 * The `[features]` table of a kit: which features are off, and for the others,
 * the places of their code in the ROM with a CRC32 of each.
 */
data class KitFeatures(
    val off: Set<KitFeature> = emptySet(),
    val hints: Map<KitFeature, List<KitHint>> = emptyMap(),
) {

    /** Whether [f] isn't turned off by this kit. */
    fun offers(f: KitFeature): Boolean = f !in off

    companion object {

        private val CRC = Regex("[0-9a-f]{8}")

        internal fun read(t: KitTomlTable, path: String): KitFeatures {
            // Returns Nothing, so it can sit on the right of ?: and in when branches. It uses the
            // key's own line when the table recorded one, else the table's line.
            fun fail(key: String, why: String): Nothing {
                throw KitError("Line ${t.lines[key] ?: t.line}: `$path.$key` $why")
            }

            val key = "off"
            val off: Set<KitFeature> = when (val off = t.entries[key]) {
                null -> emptySet()
                !is KitValue.Arr -> fail(key, "is a list, like ['instantText']")

                else -> off.items.map {
                    val name = (it as? KitValue.Str)?.value
                        ?: fail(key, "lists features by name, like 'instantText'")
                    KitFeature.byKey(name) ?: fail(
                        key, "can't name $name " +
                            "(one of ${KitFeature.entries.joinToString { it.key }})",
                    )
                }.toSet()
            }
            val hints = buildMap {
                for ((key, w) in t.entries) {
                    // This key was already read above as the off list, so it is not looked up as a
                    // feature name here.
                    if (key == "off") continue
                    val feature = KitFeature.byKey(key) ?: fail(key, "isn't something [features] has")
                    if (feature in off) fail(key, "is also off")
                    // `{ at = 0x08..., crc32 = '...' }` (one per place) or a list of them
                    val places = when (w) {
                        is KitValue.Inline -> listOf(w)
                        is KitValue.Arr -> w.items.map {
                            it as? KitValue.Inline ?: fail(key, "lists places as { at = 0x08..., crc32 = '...' }")
                        }
                        else -> fail(key, "is a place, { at = 0x08..., crc32 = '...' }, or a list of them")
                    }
                    val range = feature.places
                    // The count must fall within the feature's allowed span; for example, a
                    // feature whose places span 1..2 rejects a list of three.
                    if (places.size !in range.first..range.last) fail(key, "takes ${feature.placesText()}")
                    this[feature] = places.map { place ->
                        (place.entries.keys - setOf("at", "crc32")).firstOrNull()?.let {
                            fail(key, "has `$it`: a place is only `at` and `crc32`")
                        }
                        val at = (place.entries["at"] as? KitValue.Num)?.value
                            ?: fail(key, "needs `at`, the place in the ROM (0x08...)")
                        // the 32 bytes at `at` must lie in the ROM
                        if (at !in 0x08000000L until 0x09FFFFE0L || at % 2 != 0L)
                            fail(key, "`at` isn't a place of code in the ROM")
                        // Upper-case hex is accepted because it is lowercased first: 'A1B2C3D4'
                        // becomes 'a1b2c3d4' and parses to the Long 0xA1B2C3D4, which stays
                        // positive because a Long has room for it.
                        val crc = (place.entries["crc32"] as? KitValue.Str)?.value?.lowercase()
                            ?.takeIf(CRC::matches)?.toLong(16)
                            ?: fail(key, "needs `crc32`, 8 hex digits: the CRC32 of the 32 bytes at `at`")
                        KitHint(at, crc)
                    }
                }
            }
            return KitFeatures(off, hints)
        }
    }
}
