package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.AreaMap.Area
import com.garromex.app.companion.data.AreaMap.MapId

/**
 * The map-opener choice, the map zoom and the items flag, plus a per-area
 * override. The choice is the setting; the override shows or hides one
 * area's map without changing the setting.
 */
object AreaMapChoice {
    /** The player's map-opening preference. */
    var mode by mutableStateOf(MapOpensOn.AUTO)
        private set

    /** The map zoom; null for the default. */
    var zoom by mutableStateOf<Float?>(null)

    /** Whether the map lists items; off by default. */
    var items by mutableStateOf(false)
        private set

    /** An area whose map was picked to show (true) or hide (false). */
    private var picked by mutableStateOf<Pair<MapId?, Boolean>?>(null)

    /** Sets the preference and tells the settings store. */
    fun pick(m: MapOpensOn) {
        mode = m
        onChange?.invoke(m)
    }

    /** Shows the setting the persisted store was loaded to, on launch. */
    fun load(m: MapOpensOn) {
        // Unlike pick, doesn't call onChange, so restoring the stored value doesn't write it back.
        mode = m
    }

    /** Shows the zoom the persisted store kept, on launch. */
    fun loadZoom(z: Float?) {
        zoom = z
    }

    /** Sets and persists the items-mode flag. */
    fun pickItems(on: Boolean) {
        items = on
        onItemsChange?.invoke(on)
    }

    /** Shows the items-mode flag the persisted store kept, on launch. */
    fun loadItems(on: Boolean) {
        // Skips onItemsChange, so loading the kept flag doesn't save it again.
        items = on
    }

    /** Set by the app shell to save the preference. */
    var onChange: ((MapOpensOn) -> Unit)? = null

    /** Save the items-mode flag. */
    var onItemsChange: ((Boolean) -> Unit)? = null

    /** Save the zoom. */
    var onZoomChange: ((Float?) -> Unit)? = null

    /**
     * Areas are told apart by their first floor's id; an area with no floors maps to null, so all
     * such areas share one override.
     */
    private fun key(area: Area): MapId? = area.floors.firstOrNull()?.id

    /**
     * Whether [area]'s map shows for a player currently at [here]. A
     * per-area pick wins; otherwise AREA shows it, REGION doesn't, and
     * AUTO shows it where the area opens on [here], or, with [itemsLeft],
     * where [here] is one of the indoor area's maps.
     */
    fun showsArea(area: Area?, here: MapId, itemsLeft: Boolean = false): Boolean {
        // A null area never shows, whatever the mode or override.
        if (area == null) return false
        // Only one override is kept; it applies just when its key matches this area, else the mode
        // decides.
        picked?.takeIf { it.first == key(area) }?.let { return it.second }
        return when (mode) {
            MapOpensOn.AREA -> true
            MapOpensOn.REGION -> false
            MapOpensOn.AUTO ->
                area.opensOn(here) ||
                    (itemsLeft && !area.outdoor && area.indexOf(here) >= 0)
        }
    }

    /** Open [area]'s map even under REGION mode, for now. */
    fun showArea(area: Area) {
        // Replaces any override held for another area.
        picked = key(area) to true
    }

    /** Close [area]'s map even under AREA mode, for now. */
    fun showRegion(area: Area) {
        picked = key(area) to false
    }

    /** Forgets the per-area override. */
    fun reset() {
        picked = null
    }
}
