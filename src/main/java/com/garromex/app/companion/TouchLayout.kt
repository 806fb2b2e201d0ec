package com.garromex.app.companion

import com.garromex.app.companion.data.fixed

/** The customizable geometry: where each button sits. */
data class TouchLayout(
    val places: Map<TouchButton, TouchPlace> = emptyMap(),
    /** Geometry of DS-game buttons (A/B/X/Y). They live APART from [places]
     *  (the GBA geometry) so a DS game does not replace the GBA entries. */
    val ds: Map<TouchButton, TouchPlace> = emptyMap(),
) {
    fun isEmpty() = places.isEmpty() && ds.isEmpty()
    fun isNotEmpty() = !isEmpty()

    /** Effective geometry for the active game: in a DS game the [DS_OWN]
     *  buttons come from [ds], the rest from [places]. */
    fun forGame(dsGame: Boolean): Map<TouchButton, TouchPlace> =
        if (!dsGame) places else places.filterKeys { it !in DS_OWN } + ds

    /** Returns a layout with the active game's view replaced by [game]; the
     *  other game's geometry of the [DS_OWN] buttons is kept. */
    fun withGame(dsGame: Boolean, game: Map<TouchButton, TouchPlace>): TouchLayout =
        if (!dsGame) copy(places = game)
        else TouchLayout(
            places = places.filterKeys { it in DS_OWN } + game.filterKeys { it !in DS_OWN },
            ds = game.filterKeys { it in DS_OWN },
        )

    companion object {
        /** Buttons with separate geometry in a DS game. */
        val DS_OWN = setOf(TouchButton.A, TouchButton.B, TouchButton.X, TouchButton.Y)

        /** Customizable scale range; decode clamps to it. */
        const val MIN_SCALE = 0.5f
        const val MAX_SCALE = 2.0f
        private const val DS_PREFIX = ""

        fun decode(s: String?): TouchLayout {
            if (s.isNullOrBlank()) return TouchLayout()
            val anchors = TouchPlace.Anchor.values()
            val entries = s.split(*charArrayOf()).mapNotNull { kv ->
                val parts = kv.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }
                    ?: return@mapNotNull null
                val key = parts[0]
                val dsEntry = key.startsWith(DS_PREFIX)
                val button = TouchButton.entries.find {
                    it.name == key.removePrefix(DS_PREFIX)
                } ?: return@mapNotNull null
                if (dsEntry && button !in DS_OWN) return@mapNotNull null
                val f = parts[1].split(",").takeIf { it.size >= 6 }
                    ?: return@mapNotNull null
                runCatching {
                    Triple(dsEntry, button, TouchPlace(
                        anchors[f[0].toInt()], f[1].toFloat(), anchors[f[2].toInt()],
                        f[3].toFloat(), f[4].toFloat().coerceIn(MIN_SCALE, MAX_SCALE),
                        f[5] == "1",
                    ))
                }.getOrNull()
            }
            return TouchLayout(
                places = entries.filter { !it.first }.associate { it.second to it.third },
                ds = entries.filter { it.first }.associate { it.second to it.third },
            )
        }
    }

    fun encode(): String =
        (places.entries.map { it.key.name to it.value } +
            ds.entries.map { (DS_PREFIX + it.key.name) to it.value })
            .joinToString(";") { (k, v) ->
                "$k:${v.ax.ordinal},${fixed(v.dx, 1)},${v.ay.ordinal},${fixed(v.dy, 1)}," +
                    "${fixed(v.scale, 2)},${if (v.hidden) 1 else 0}"
            }
}
