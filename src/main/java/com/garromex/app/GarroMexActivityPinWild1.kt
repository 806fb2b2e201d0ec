/*
 * Pins a species' wild encounter: the slot lookup runs on the IO dispatcher, and the result is
 * applied when the lookup returns. pinWild1Pin1 builds the slots for the map group, number, set
 * and method. It prefers a pin drawn from the matching ExternalTables.wild rows and otherwise uses
 * the slots alone. The pin is stored and sent to the engine only while it still matches the
 * current map outside battle.
 */
package com.garromex.app

import android.util.Log
import com.garromex.app.companion.WildPins
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.WildPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun GarroMexActivity.pinWild1(
    species: Int,
    group: Int,
    num: Int,
    method: WildPin.Method,
    set: Int,
    tables: GuideTables,
) {
    val pin = withContext(Dispatchers.IO) {
        pinWild1Pin1(species, group, num, set, tables, method)
    }
    // Null means neither lookup placed the species, so nothing is pinned.
    if (pin == null) {
        Log.w(
            "garromex",
            "wild pin: species $species isn't in $group.$num's $method slots",
        )
        return
    }
    // Stale-tap guard: the location may have changed while the fetch ran.
    val cur = telemetry.snapshot.value
    if (pin.onMap(cur.mapGroup, cur.mapNum) && !cur.inBattle) {
        // The pin is set in WildPins and on the engine together.
        WildPins.pinned = pin
        engine.setWildPin(pin)
    }
}

private fun GarroMexActivity.pinWild1Pin1(
    species: Int,
    group: Int,
    num: Int,
    set: Int,
    tables: GuideTables,
    method: WildPin.Method,
): WildPin.Pin? {
    val here = wildPinSlots(
        tables.encounters.wildEncounterSlots(group, num, set), method, game.value,
    )
    val pokeFinder = ExternalTables.wild(game.value)
        .filter { it.group == group && it.num == num && it.set == set }
    // Rows filtered to this group, number and set go first; on null, the plain slot lookup is the
    // fallback.
    val pin = WildPins.pinFor(species, pokeFinder, here)
        ?: WildPins.pinFor(species, here)
    return pin
}
