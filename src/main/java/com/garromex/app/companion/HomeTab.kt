package com.garromex.app.companion

// HOME: the dashboard cards and the shortcut bar, with the rules that keep their stored
// lists sane.
object HomeTab {
    const val ID = "HOME"

    // The fixed number of bar slots; each names another tab.
    const val MAX_SHORTCUTS = 6

    val DEFAULT_CARDS = HomeCard.entries.map { it.id }

    val DEFAULT_SHORTCUTS = listOf("BOXES", "NUZLOCKE", "ACHIEVEMENTS", "STATES", "CARD", "GUIDE")

    // The tabs a shortcut can point at — HOME cannot point at itself.
    val shortcutTargets: List<String> get() = COMPANION_TABS.filter { it != ID }

    /**
     * Unknown ids are dropped, and for repeats only the first is kept.
     */
    fun cards(stored: List<String>): List<HomeCard> = stored.mapNotNull(HomeCard::of).distinct()

    // The fixed slots as stored: an unknown or repeated target is kept as "" so the bar
    // leaves a hole at its column.
    fun places(stored: List<String>): List<String> {
        val seen = mutableSetOf<String>()
        // The result always has exactly MAX_SHORTCUTS entries: extra stored entries are ignored
        // and a short list is padded with "". The first occurrence of a target wins, so
        // ["CARD","CARD"] gives "CARD" and then "".
        return List(MAX_SHORTCUTS) { i ->
            stored.getOrNull(i)?.takeIf { it in shortcutTargets && seen.add(it) } ?: ""
        }
    }

    // Only filled slots whose tab is available become shortcuts, order preserved.
    fun shortcuts(stored: List<String>, available: List<String>): List<String> {
        return places(stored).filter { it.isNotEmpty() && it in available }
    }

    fun move(cards: List<String>, card: String, by: Int): List<String> {
        val i = cards.indexOf(card)
        val j = i + by
        if (i < 0 || j !in cards.indices) return cards
        // For example, moving "C" by -1 in ["A","B","C"] gives ["A","C","B"]. An unknown card or
        // an out-of-range target returns the list unchanged.
        return cards.toMutableList().apply { add(j, removeAt(i)) }
    }

    /**
     * A card is removed if present; otherwise it is appended at the end.
     */
    fun toggle(cards: List<String>, card: String) = if (card in cards) cards - card else cards + card

}
