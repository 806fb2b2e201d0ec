package com.garromex.app.companion.data

/**
 * One block of entries on a guide page. [heading] is shown above [entries].
 */
data class GuideSection(
    val heading: String,
    val entries: List<GuideEntry>,
    val note: String? = null,
    val randomized: Randomized = Randomized.ANY,
)
