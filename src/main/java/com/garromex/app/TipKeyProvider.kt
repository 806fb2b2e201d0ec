/*
 * Maps a hotkey action through the activity's tipKey, which may return null.
 */
package com.garromex.app

internal class TipKeyProvider(private val receiver: GarroMexActivity): (Hotkeys.Action) -> String? {
    override operator fun invoke(p1: Hotkeys.Action): String? = receiver.tipKey(p1)
}
