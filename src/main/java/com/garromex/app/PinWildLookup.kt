/*
 * Gets slot sets from the guide tables for the method and group, num and set, then hands them to
 * WildPin.pin.
 */
package com.garromex.app

import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.WildPin

private fun pinWildLookup(
    species: Int, group: Int, num: Int, set: Int,
    tables: GuideTables, method: WildPin.Method,
): WildPin.Pin? = WildPin.pin(species, group, num, set, GuideRomSource.pinSlotSets(tables, method, group, num, set))
