package com.garromex.app

import com.garromex.app.BattleInputController.CursorAddrs
import com.garromex.app.BattleInputController.MenuCells
import com.garromex.app.BattleInputController.SwitchAddrs
import com.garromex.app.companion.GameBattleInput
import com.garromex.app.companion.TelemetryStore
import com.garromex.app.companion.data.GbPartyMenu
import com.garromex.app.companion.data.GbPartyMon
import com.garromex.app.companion.data.GbPartySwitch
import com.garromex.app.companion.data.MemoryReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The battle input presses the game's buttons until its menus pick what was asked. */
class BattleInputTest {
    /** A game's battle menus in memory, answering the keys it is given each frame. */
    private abstract class Game : MemoryReader, ScriptInput {
        val mem = HashMap<Long, Int>()
        var state = 2
        var picked = -1
        private var held = 0
        override fun readCoreMemory(addr: Long, size: Int) = ByteArray(size) { (mem[addr + it] ?: 0).toByte() }
        override fun setScript(bits: Int, exclusive: Boolean) {}
        abstract fun press(key: Int)
        open val polled: Int get() = -1

        fun run(battle: GameBattleInput, frames: Int = 600) = repeat(frames) {
            battle.controller.onState(0, state, polled)
            val keys = battle.keys(0)
            for (bit in listOf(1, 2, 16, 32, 64, 128)) if (keys and bit != 0 && held and bit == 0) press(bit)
            held = keys
        }
    }

    /** Gen 3's 2x2 menus: the action and move cursors per battler; A on FIGHT opens the moves. */
    private open class Gen3 : Game() {
        open fun cursorAt(): Long = if (state == 2) ACTION else MOVE
        override fun press(key: Int) {
            val at = cursorAt()
            val c = mem[at] ?: 0
            when (key) {
                16 -> if (c and 1 == 0) mem[at] = c xor 1
                32 -> if (c and 1 != 0) mem[at] = c xor 1
                64 -> if (c and 2 != 0) mem[at] = c xor 2
                128 -> if (c and 2 == 0) mem[at] = c xor 2
                1 -> when {
                    state == 2 && c == 0 -> state = 3
                    state == 2 && c == 2 -> { state = 5; mem[MENU + 9] = 0 }
                    else -> { picked = c; state = 1 }
                }
            }
        }
    }

    private fun battle(game: Game) = GameBattleInput(TelemetryStore(), "BPEE", 0, input = game, reader = game).also {
        it.controller.setCursorAddrs(CursorAddrs(ACTION, MOVE, MenuCells.GEN3))
    }

    @Test
    fun picksTheMoveFromTheActionMenu() {
        val game = Gen3().apply { mem[ACTION] = 3 }
        val battle = battle(game)
        battle.selectMove(3)
        game.run(battle)
        assertEquals(3, game.picked)
        assertFalse(battle.busy)
    }

    @Test
    fun gbaSwitchWalksThePartyMenu() {
        // The party menu: a list whose slot cursor is the menu's byte 9; A opens SHIFT, A again shifts.
        val game = object : Gen3() {
            var submenu = false
            override fun cursorAt() = if (state == 5) MENU + 9 else super.cursorAt()
            override fun press(key: Int) {
                if (state != 5) return super.press(key)
                val slot = mem[MENU + 9] ?: 0
                when (key) {
                    128 -> mem[MENU + 9] = slot + 1
                    64 -> mem[MENU + 9] = slot - 1
                    1 -> if (submenu) { picked = slot; state = 1 } else submenu = true
                }
            }
        }
        for (i in 0 until 6) game.mem[PARTY + i * 100] = 0x40 + i
        val battle = battle(game)
        battle.controller.switchAddrs = SwitchAddrs(MENU, PARTY)
        battle.switchTo(0x44)
        game.run(battle)
        assertEquals(4, game.picked)
    }

    @Test
    fun gameBoySwitchUsesThePolledPartyList() {
        // Gen 1/2: the list cursor and the submenu row come from the telemetry's poll.
        val game = object : Game(), GbPartySwitch {
            var row = 0
            var sub = -1
            override val polled get() = if (sub >= 0) 16 + sub else row
            override fun press(key: Int) {
                when (key) {
                    128 -> if (sub >= 0) sub++ else row++
                    64 -> if (sub >= 0) sub-- else row--
                    1 -> if (sub == 0) { picked = row; state = 1 } else if (sub < 0) sub = 0
                }
            }
            override fun party(r: MemoryReader) = listOf(GbPartyMon(10, 20), GbPartyMon(11, 0), GbPartyMon(12, 5))
            override val hasCancel = false
            override fun outSlot(r: MemoryReader) = 0
            override fun menu(r: MemoryReader) = GbPartyMenu(sub >= 0, if (sub >= 0) sub else row)
            override fun battleMenu(r: MemoryReader) = state to polled
        }.apply { state = 5 }
        val battle = GameBattleInput(TelemetryStore(), null, 0, input = game, reader = game)
        battle.controller.setGen1(true)
        battle.controller.switchAddrs = SwitchAddrs(gb = game)
        // A fainted mon cannot be sent out.
        battle.switchTo(11)
        game.run(battle, 100)
        assertEquals(-1, game.picked)
        battle.switchTo(12)
        game.run(battle)
        assertEquals(2, game.picked)
    }

    private companion object {
        const val ACTION = 0x02023FF8L
        const val MOVE = 0x02024000L
        const val MENU = 0x0203CEC8L
        const val PARTY = 0x020244ECL
    }
}
