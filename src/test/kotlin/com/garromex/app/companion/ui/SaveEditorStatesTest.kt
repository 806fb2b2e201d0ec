/*
 * Drives TradeState and PcBoxesState directly, without composing a screen. It uses Gen 3 saves
 * built in memory: one blank, and one with species 25 at box 0, slot 0. It checks a trade's effect
 * on both saves and its undo, then that a move follows the Pokémon and that leaving with a change
 * pending asks first.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.TradeSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The save editor's screen states on Gen 3 saves made here. */
class SaveEditorStatesTest {
    /**
     * Opens a blank save, writes one species-25 record at box 0, slot 0, builds the bytes and
     * opens those, so each state starts from a freshly parsed save.
     */
    private fun saveWithPikachu() = Gen3TestSaves.open(Gen3TestSaves.open(Gen3TestSaves.blankSave()).apply {
        putRecord(BoxSlot(0, 0), Gen3TestSaves.record(25))
    }.build())

    @Test
    fun aTradeSendsThePokemonAndUndoAllTakesItBack() {
        val state = TradeState(
            TradeSide("A", saveWithPikachu(), "BPRE"),
            TradeSide("B", Gen3TestSaves.open(Gen3TestSaves.blankSave()), "BPRE"),
        )
        state.selA = MonRef.Pc(BoxSlot(0, 0))
        state.selB = MonRef.Pc(BoxSlot(0, 3))
        assertEquals(TradeState.Kind.SEND_TO_B, state.kind)
        // start() changes both saves at once: the Pokémon leaves A's slot and lands in B's empty
        // slot 3.
        state.start()
        assertTrue(state.dataA.boxMons(0)[0].isEmpty)
        assertEquals(25, state.dataB.boxMons(0)[3].species)
        state.undoAll()
        assertFalse(state.changed)
        assertEquals(25, state.dataA.boxMons(0)[0].species)
    }

    @Test
    fun movingInTheBoxesFollowsThePokemonAndBackAsksFirst() {
        val state = PcBoxesState(saveWithPikachu())
        state.tap(MonRef.Pc(BoxSlot(0, 0)))
        // Setting moving to the current selection makes the next tap a move, so the Pokémon goes
        // to box 1, slot 5 and the selection follows it.
        state.moving = state.selected
        state.tap(MonRef.Pc(BoxSlot(1, 5)))
        assertEquals(MonRef.Pc(BoxSlot(1, 5)), state.selected)
        assertEquals(25, state.data.boxMons(1)[5].species)
        var left = false
        // With a change pending, back raises confirmDiscard instead of running the leave callback.
        state.back { left = true }
        assertTrue(state.confirmDiscard)
        assertFalse(left)
    }
}
