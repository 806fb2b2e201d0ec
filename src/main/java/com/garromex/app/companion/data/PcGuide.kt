package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** Holds the guide shown for the PC, together with a change counter. */
object PcGuide {
    /**
     * The guide is stored before the counter moves, so a reader that sees the new version and then
     * reads the guide gets the new guide.
     */
    @Volatile var guide: GameGuide? = null
        private set

    /**
     * Bumped on every [set], so anything keyed on it also redraws when
     * the same guide instance is set again.
     */
    @Volatile var version: Int = 0
        private set

    fun set(guide: GameGuide?) { this.guide = guide; version++ }
    fun clear() = set(null)

    /** A guide holding only the [herePage] for [place]. */
    fun of(
        place: String,
        kinds: List<Kind>,
    ): GameGuide = GameGuide(listOf(herePage(place, kinds)))

    /** One encounter kind (e.g. `Land`, `OldRod`) and its slots. */
    data class Kind(val kind: String, val slots: List<Slot>)

    /**
     * Build the "HERE" page from the map's encounter tables: a summary
     * section for [place], then one section per heading listing each
     * species once.
     */
    fun herePage(
        place: String,
        kinds: List<Kind>,
    ): GuidePage {
        // Kinds sharing a heading (e.g. Land and Cave) are merged into one list.
        val byHeading =
            kinds.groupBy { heading(it.kind) }.mapValues { (_, ks) -> ks.flatMap { it.slots }.distinctBy { it.name } }
        // A species listed under two headings counts once in the tally: Land with A and B plus
        // OldRod with B and C gives 3 species.
        val all = byHeading.values.flatten().distinctBy { it.name }
        return GuidePage(
            tk("HERE"),
            listOf(
                GuideSection(
                    place.ifEmpty { tk("THIS MAP") }.uppercase(),
                    emptyList(),
                    if (all.isEmpty()) {
                        // An empty table shows this line instead of "0 of 0 caught here".
                        tr("No wild POKéMON on this map.")
                    } else if (all.any { it.owned == null }) {
                        // Caught state unknown for some species: no tally.
                        null
                    } else {
                        // For example, 2 owned out of 3 distinct species gives "2 of 3 caught
                        // here."
                        tr("{0} of {1} caught here.", all.count { it.owned == true }, all.size)
                    },
                ),
            ) + byHeading.mapNotNull { (head, slots) ->
                if (slots.isEmpty()) {
                    // This drops a heading whose kinds all had empty slot lists.
                    null
                } else {
                    GuideSection(
                        head,
                        slots.map { s ->
                            val known = s.seen != false
                            // An unseen species shows as "???", its real name the answer a tap opens.
                            // Level reads "LV 3-5  20%" for min 3, max 5, 20%, and "LV 4" when min
                            // equals max.
                            GuideEntry(
                                title = if (known) s.name else "???",
                                answer = if (known) "" else s.name,
                                detail =
                                    tr("LV {0}", if (s.min == s.max) "${s.min}" else "${s.min}-${s.max}") +
                                        "  " + s.percent + "%",
                                owned = s.owned == true,
                                iconAsset = s.icon,
                            )
                        },
                    )
                }
            },
        )
    }

    /** One wild encounter slot; [seen] and [owned] may be unknown (null). */
    data class Slot(
        val name: String,
        val min: Int,
        val max: Int,
        val percent: Int,
        val seen: Boolean?,
        val owned: Boolean?,
        val icon: String?,
    )

    /** Section heading for an encounter kind; unknown kinds are shown upper-cased. */
    fun heading(kind: String) =
        when (kind) {
            "Land1", "Land2", "Land3", "Land", "Cave" -> tk("GRASS / CAVE")
            "OldRod" -> tk("OLD ROD")
            "GoodRod" -> tk("GOOD ROD")
            "SuperRod" -> tk("SUPER ROD")
            "Water" -> tk("SURFING")
            "RockSmash" -> tk("ROCK SMASH")
            "HeadbuttLow" -> tk("HEADBUTT")
            "HeadbuttHigh" -> tk("HEADBUTT (RARE TREES)")
            else -> kind.uppercase()
        }
}
