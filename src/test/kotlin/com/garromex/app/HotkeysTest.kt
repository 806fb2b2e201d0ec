/*
 * Drives Hotkeys.gameKey by hand, one key event at a time, with a two-key SAVE_STATE chord and a
 * one-key FF_HOLD binding. The return value says whether the key was consumed: SELECT is a game
 * key, so it returns false and still reaches the game, while R2 is swallowed. A snapshot from
 * activeChordSnapshot taken before a press, passed to newlyActivatedKeys afterwards, yields every
 * key of the chord that just fired.
 */
package com.garromex.app

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HotkeysTest {
    @Test
    fun chordFiresOnItsLastKeyAndEndsOnRelease() {
        val keys = Hotkeys(mapOf(
            Hotkeys.Action.SAVE_STATE to listOf("BUTTON_SELECT", "BUTTON_R1"),
            Hotkeys.Action.FF_HOLD to listOf("BUTTON_R2"),
        ))
        val input = GbaInput()
        val events = mutableListOf<Hotkeys.Event>()
        // SELECT is a game key: it reaches the game and starts nothing alone.
        assertFalse(keys.gameKey(KeyEvent.KEYCODE_BUTTON_SELECT, true, input) { events += it })
        assertTrue(events.isEmpty())
        val before = keys.activeChordSnapshot()
        keys.gameKey(KeyEvent.KEYCODE_BUTTON_R1, true, input) { events += it }
        assertEquals(listOf(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true)), events)
        assertEquals(setOf(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_R1), keys.newlyActivatedKeys(before))
        // Releasing either key of the chord, here the first one pressed, ends the action with a
        // false event.
        keys.gameKey(KeyEvent.KEYCODE_BUTTON_SELECT, false, input) { events += it }
        assertEquals(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, false), events.last())
        // R2 is no game key, so its hotkey swallows it.
        assertTrue(keys.gameKey(KeyEvent.KEYCODE_BUTTON_R2, true, input) { events += it })
        assertEquals(Hotkeys.Event(Hotkeys.Action.FF_HOLD, true), events.last())
    }
}
