package com.garromex.app.companion

import com.garromex.app.GbaControls
import com.garromex.app.companion.data.fixed

/** The most tabs the bottom bar holds. */
const val MAX_BAR_TABS = 5

/**
 * The selectable companion bottom-nav tabs, in stock order. Tabs of features
 * that are flagged off are left out.
 */
val COMPANION_TABS: List<String>
    get() = listOfNotNull(
        if (FlaggedFeatures.homeTab) "HOME" else null, "PARTY", "DUNGEON", "JOBS", "DEX", "MAP", "ITEMS", "BOXES", "GUIDE",
        if (FlaggedFeatures.missions) "MISSIONS" else null, "NUZLOCKE",
        if (FlaggedFeatures.shinyHunt) "HUNT" else null, "CARD", "STATES", "ACHIEVEMENTS",
    )

/** The tabs shown on the bar by default. */
val DEFAULT_COMPANION_TABS: List<String>
    get() = if (FlaggedFeatures.homeTab) listOf("HOME", "PARTY", "DEX", "MAP", "ITEMS")
    else listOf("PARTY", "DEX", "MAP", "ITEMS", "GUIDE")

/** FF speed-limit cycle, each step a multiple of normal speed; 0 comes first. */
val FF_SPEEDS = listOf(0f, 1.5f, 2f, 3f, 4f, 5f, 6f, 8f, 10f)

/** Scene playback-speed cycle. */
val SCENE_SPEEDS = listOf(0f, 1f, 1.5f, 2f, 3f, 4f)

/** Next screen filter (cycling). */
fun ScreenFilter.next(): ScreenFilter =
    ScreenFilter.entries[(ordinal + 1) % ScreenFilter.entries.size]

/** Whether the filter is one of the LCD ones. */
val ScreenFilter.hasGrid: Boolean get() = this == ScreenFilter.LCD || this == ScreenFilter.LCD_PAPER

/** A zoom factor as a short label, to one decimal place. */
fun zoomLabel(factor: Float): String =
    (fixed(factor, 1) + "").replace("", "")

/** The capture request that rebinds one game [button] to a single key. When the
 *  button can be cleared, the request also offers clearing its binding. */
fun CompanionSettings.gameButtonRequest(button: GbaControls.Btn, changed: () -> Unit = {}): KeyCapture.Request =
    KeyCapture.Request(button.title, false, { keys ->
        setGbaControlBinding(button, KeyCapture.keyName(keys.first()))
        changed()
    }, if (button.canClear) ({ clearGbaControlBinding(button); changed() }) else null)
