package com.garromex.app.companion.data

/** A guide page: a title plus its sections. */
data class GuidePage(val title: String, val sections: List<GuideSection>) {
    /** The number of entries over all sections. */
    val size get() = sections.sumOf { it.entries.size }
}
