package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** Map-HUD preference: which map view opens. Unknown ids fall back to [AUTO]. */
enum class MapOpensOn(val id: Int, val label: String) {
    AUTO(0, tk("AUTO")), AREA(1, tk("AREA MAP")), REGION(2, tk("REGION MAP"));
    companion object {
        /**
         * Any id not listed, including negatives, yields AUTO rather than failing.
         */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
