package com.garromex.app.companion

/** The field HUD's whole style. */
data class FieldHudStyle(
    val layout: FieldHudLayout = FieldHudLayout.CORNERS,
    val look: FieldHudLook = FieldHudLook.GAME,
    val size: FieldHudSize = FieldHudSize.NORMAL,
    val hidden: Set<FieldHudPart> = emptySet(),
    /**
     * The user's own compositions, in the order the browse button walks. When any exist the last step
     * past the built-ins is the first of them; [custom] is which one is current (-1 = a built-in).
     */
    val customs: List<HudCustom> = emptyList(),
    val custom: Int = -1,
) {
    /**
     * The default empty hidden set shows every part.
     */
    fun shows(part: FieldHudPart) = part !in hidden

    /** The current composition, or null when a built-in layout is current. */
    val currentCustom get() = customs.getOrNull(custom)

    /** What the button shows. */
    val layoutLabel get() = currentCustom?.name ?: layout.label

    /** Next in the cycle: the built-ins, then each saved composition, then back to the first built-in. */
    fun nextLayout(): FieldHudStyle = when {
        // From the last composition the cycle goes back to the first built-in and custom becomes
        // -1.
        currentCustom != null ->
            if (custom + 1 < customs.size) copy(custom = custom + 1)
            else copy(layout = FieldHudLayout.entries.first(), custom = -1)
        // For example CORNERS to CORNERS_2. WINGS, ordinal 4 of 5, falls through to the first
        // composition, or to CORNERS if none exist.
        layout.ordinal + 1 < FieldHudLayout.entries.size ->
            copy(layout = FieldHudLayout.entries[layout.ordinal + 1])
        customs.isNotEmpty() -> copy(custom = 0)
        else -> copy(layout = FieldHudLayout.entries.first())
    }

    /**
     * Adds and makes current a new composition that starts from the CORNERS places, named by
     * [customLayoutName] from the names already taken.
     */
    fun newCustom(): FieldHudStyle {
        // The new name is chosen against all names already taken.
        val name = customLayoutName(customs.map { it.name })
        val added = customs + HudCustom(name, HudCustom.CORNERS_PLACES)
        // lastIndex makes the just-added composition current.
        return copy(customs = added, custom = added.lastIndex)
    }

    /**
     * Saves places into the current composition, or into a new one when a built-in is current, so
     * editing an existing composition saves it in place.
     */
    fun withPlaces(places: Map<HudBlock, HudPlace>): FieldHudStyle {
        // From a built-in, newCustom adds a CORNERS-based composition and makes it current, then
        // the given places overwrite it.
        val from = if (currentCustom != null) this else newCustom()
        val kept = from.customs.mapIndexed { i, c -> if (i == from.custom) c.copy(places = places) else c }
        return from.copy(customs = kept)
    }

    /** Delete the composition shown. A built-in layout has nothing to delete and is left alone. */
    fun deleteCustom(): FieldHudStyle =
        if (currentCustom == null) this
        else copy(customs = customs.filterIndexed { i, _ -> i != custom }, custom = -1)
}
