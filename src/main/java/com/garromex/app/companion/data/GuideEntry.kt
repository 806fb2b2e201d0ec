package com.garromex.app.companion.data

data class GuideEntry(
    val title: String,
    val answer: String,
    val hint: String? = null,
    val have: Have? = null,
    val detail: String? = null,
    val icon: Int = 0,
    val owned: Boolean = false,
    val areas: List<String> = emptyList(),
    val randomized: Randomized = Randomized.ANY,
    val pinSpecies: Int = 0,
    val pinMethod: WildPin.Method? = null,
    val iconAsset: String? = null,
) {
    /** 0 with no answer, 1 for the answer alone, 2 when a hint comes before it. */
    val steps: Int get() = when {
        // An empty answer gives 0 steps even when a hint is set, so the hint is never reached.
        answer.isEmpty() -> 0
        hint == null -> 1
        else -> 2
    }
}
