package com.garromex.app.companion

// A saved HUD layout: where each block sits, as a 0..1 fraction of the free
// space. Persisted as one line of plain text.
data class HudCustom(
    val name: String,
    val places: Map<HudBlock, HudPlace>,
) {
    fun encode(): String = buildString {
        append(name.replace("\t", "").replace("\n", "").replace(";", ""))
        append('\t')
        append(
            places.entries.joinToString(";") { (block, place) ->
                "${block.name}:${place.fx},${place.fy}"
            }
        )
    }

    companion object {
        fun decode(line: String): HudCustom? {
            val parts = line.split(*charArrayOf())
            if (parts.size != 2 || parts[0].isBlank()) return null
            val place = parts[1].split(*charArrayOf()).mapNotNull { entry ->
                val kv = entry.split(*charArrayOf()).takeIf { it.size == 2 } ?: return@mapNotNull null
                val block = HudBlock.values().find { it.name == kv[0] } ?: return@mapNotNull null
                val coords = kv[1].split(',').mapNotNull { it.toFloatOrNull() }
                    .takeIf { it.size == 2 } ?: return@mapNotNull null
                block to HudPlace(coords[0].coerceIn(0f, 1f), coords[1].coerceIn(0f, 1f))
            }.toMap()
            return HudCustom(parts[0], place)
        }

        // Starting layout with every block in a corner or edge: party strip
        // bottom-left, map top-right, capture balls up the right edge and the
        // button pad bottom-right.
        val CORNERS_PLACES = mapOf(
            HudBlock.PARTY to HudPlace(0f, 1f),
            HudBlock.MAP to HudPlace(1f, 0f),
            HudBlock.BALLS to HudPlace(1f, 0.82f),
            HudBlock.BUTTONS to HudPlace(1f, 1f),
        )
    }
}
