package com.garromex.app.companion

/** Style of the on-screen touch controls. */
data class TouchControlsStyle(
    /** When to display the buttons at all. */
    val show: TouchShow = TouchShow.AUTO,
    /** Controller layout preset. */
    val preset: TouchPreset = TouchPreset.SIDES,
    /** Button size for the whole layout. */
    val size: TouchSize = TouchSize.NORMAL,
    /** Visual look of every button. */
    val look: TouchLook = TouchLook.GLASS,
    /** Button color preset - independent of the look above. */
    val colors: TouchColors = TouchColors.DARK,
    /** Skin ids per system (null = the built-in look). */
    val skinGba: String? = null,
    val skinGb: String? = null,
    /** Overall see-through for the buttons (percent): 25 / 50 / 75 / 100. */
    val opacity: Int = 50,
    /** Extra buttons kept on screen. */
    val extras: Set<TouchButton> = DEFAULT_EXTRAS,
    /** Show X / Y (always shown on a DS layout). */
    val xyButtons: Boolean = true,
    /** Stick / d-pad placement within the design area (portrait). */
    val position: TouchPosition = TouchPosition.MIDDLE,
    /** D-pad articulation: 8-way (diagonals + axis lock) vs 4-way (one axis at a time). */
    val eightWay: Boolean = true,
    /** Fade the buttons to a dim ghost while untouched. */
    val fadeIdle: Boolean = false,
    /** Vibrate on press (haptic feedback). */
    val vibrate: Boolean = false,
    /** Vibration strength (1..3); only used while [vibrate] is on. */
    val vibrationStrength: Int = 2,
    /** True when a stored custom layout is active. */
    val useCustom: Boolean = false,
    /** Portrait positions of the ACTIVE custom layout (meaningful only when [useCustom]). */
    val portrait: TouchLayout = TouchLayout(),
    /** Landscape positions of the ACTIVE custom layout (meaningful only when [useCustom]). */
    val landscape: TouchLayout = TouchLayout(),
    /** Saved custom layouts (named presets); the active one is mirrored in portrait/landscape. */
    val customs: List<TouchCustom> = emptyList(),
    /** Index of the active entry in [customs] (when [useCustom]). */
    val customIndex: Int = 0,
) {
    /** The active custom preset, or null on the stock layout. */
    val currentCustom: TouchCustom? get() = customs.getOrNull(customIndex).takeIf { useCustom }

    /** Activate the preset at [i]: its layouts + preset become the live ones. */
    fun pickCustom(i: Int): TouchControlsStyle = customs.getOrNull(i)?.let {
        // A record saved without a controller preset keeps the current one. An out-of-range index
        // returns this style unchanged.
        copy(portrait = it.portrait, landscape = it.landscape,
            preset = it.preset ?: preset, useCustom = true, customIndex = i)
    } ?: this

    /** Branch the current layout (or the stock template) into a fresh preset and activate it.
     *  The active layout's controller preset rides into the new one. */
    fun newCustom(): TouchControlsStyle {
        // With no records yet, a live layout that is still on screen is first saved as its own
        // record so branching doesn't drop it. Nothing is saved when both layouts are empty.
        val list = customs.ifEmpty {
            if (portrait.isEmpty() && landscape.isEmpty()) emptyList()
            else listOf(TouchCustom(customName(emptyList()), portrait, landscape, preset))
        }
        // The new record starts from empty layouts, meaning stock positions. Its name is derived
        // from the existing list.
        val added = list + TouchCustom(customName(list), TouchLayout(), TouchLayout(), preset)
        // added always holds at least one entry, so this index is valid and the new record always
        // becomes active.
        return copy(customs = added).pickCustom(added.size - 1)
    }

    /** Remove the active preset and go back to the stock layout. */
    fun deleteCustom(): TouchControlsStyle {
        // On the stock layout there is no active record, so customIndex must not be used to delete
        // anything.
        if (!useCustom) return this
        // Only the entry at customIndex is removed. If that index is out of range, the list stays
        // as it is.
        val left = customs.filterIndexed { i, _ -> i != customIndex }
        return copy(customs = left, useCustom = false,
            portrait = TouchLayout(), landscape = TouchLayout(), customIndex = 0)
    }

    /** Effective vibration strength, 1..3 (0 when off). */
    val vibration: Int get() = if (vibrate) vibrationStrength.coerceIn(1, 3) else 0

    /** The chosen skin for a catalog system (null = built-in look). */
    fun skinFor(system: SkinSystem): String? = when (system) {
        SkinSystem.GBA -> skinGba
        SkinSystem.GB -> skinGb
        // DS has no skin slot and always uses the built-in look.
        SkinSystem.DS -> null
    }

    /** Same style with the [system] slot set to skin [id]. */
    fun withSkin(system: SkinSystem, id: String?): TouchControlsStyle = when (system) {
        SkinSystem.GBA -> copy(skinGba = id)
        SkinSystem.GB -> copy(skinGb = id)
        // For DS the id is ignored, matching skinFor.
        SkinSystem.DS -> this
    }

    /** Same style with any slot equal to [id] cleared (the skin was removed). */
    fun withoutSkin(id: String): TouchControlsStyle = copy(
        skinGba = skinGba.takeIf { it != id },
        skinGb = skinGb.takeIf { it != id },
    )

    /** Layout for the orientation; empty (stock) when the layout isn't customized. */
    fun layoutFor(portrait: Boolean): TouchLayout =
        if (!useCustom) TouchLayout() else if (portrait) this.portrait else landscape

    /** Store [layout] for the orientation and activate it as a custom preset. */
    fun withLayout(portrait: Boolean, layout: TouchLayout): TouchControlsStyle {
        var base = this
        // Active but with an empty library, the live layouts are wrapped into a single record
        // instead of branching a fresh one.
        if (!base.useCustom || base.customs.isEmpty()) {
            // Inactive, or active without a backing preset record: make a real one.
            base = if (base.useCustom) base.copy(customs = listOf(
                TouchCustom(customName(emptyList()), base.portrait, base.landscape, base.preset)))
            else base.newCustom()
        }
        // This must come after the record is created. newCustom activates the new record, which
        // overwrites both live layouts, so setting the layout earlier would be lost.
        base = if (portrait) base.copy(portrait = layout) else base.copy(landscape = layout)
        // Mirror the active layouts into their record so the preset library stays current.
        val customs = base.customs.mapIndexed { i, c ->
            if (i == base.customIndex) c.copy(portrait = base.portrait, landscape = base.landscape,
                preset = c.preset ?: base.preset)
            else c
        }
        // This forces the custom flag on for every path, including the wrap-only branch above.
        return base.copy(useCustom = true, customs = customs)
    }

    /** Any custom layouts exist. */
    val hasCustom: Boolean get() = customs.isNotEmpty() || !portrait.isEmpty() || !landscape.isEmpty()

    /** Buttons to render for [gameBoy] mode (L/R only exist on GBA) on a [ds] layout (X/Y always
     *  shown there, elsewhere only with [xyButtons]). Extras show only when chosen and not
     *  [unavailable]. */
    fun shown(gameBoy: Boolean, ds: Boolean = false,
              unavailable: Set<TouchButton> = emptySet()): List<TouchButton> =
        TouchButton.entries.filter {
            // Extras depend only on the chosen set and [unavailable]. L/R and X/Y visibility never
            // applies to them.
            if (it.extra) it in extras && it !in unavailable
            else (!gameBoy || (it != TouchButton.L && it != TouchButton.R))
                    && (ds || xyButtons || (it != TouchButton.X && it != TouchButton.Y))
        }

    /** Conform to the device's real capabilities: drop extras the device lacks and force X/Y off
     *  unless it has both X and Y. */
    fun forButtons(available: Set<TouchButton>): TouchControlsStyle =
        copy(extras = extras.intersect(available),
            xyButtons = xyButtons && TouchButton.X in available && TouchButton.Y in available)

    companion object {
        /** Opacity steps (percent). */
        val OPACITIES = listOf(25, 50, 75, 100)

        /** Default extras: fast-forward, quick menu, zoom and rewind. */
        val DEFAULT_EXTRAS = setOf(TouchButton.FF, TouchButton.QUICK_MENU, TouchButton.ZOOM, TouchButton.REWIND)
    }
}
