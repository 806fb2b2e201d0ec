package com.garromex.app

import com.garromex.app.BattleInputController.GridOption
import com.garromex.app.BattleInputController.SwitchAddrs
import com.garromex.app.companion.TelemetryStore
import com.garromex.app.companion.data.BATTLE_INPUT_ACTION_SELECT
import com.garromex.app.companion.data.BATTLE_INPUT_MOVE_SELECT
import com.garromex.app.companion.data.BATTLE_INPUT_PARTY_OPEN
import com.garromex.app.companion.data.BATTLE_INPUT_TARGET_SELECT
import com.garromex.app.companion.data.BattleBall
import com.garromex.app.companion.data.EMERALD_EUROPEAN_CODES
import com.garromex.app.companion.data.GB_PARTY_CANCEL
import com.garromex.app.companion.data.GB_SUBMENU_CURSOR
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.GbPartySwitch
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.NATIVE_FRLG_PLUS
import com.garromex.app.companion.data.NATIVE_ROYAL_SAPPHIRE
import com.garromex.app.companion.data.RETAIL_PORTS
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.emeraldLegacy
import com.garromex.app.companion.data.isGen1
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.data.runningHasep
import com.garromex.app.companion.data.runningLetsGo
import com.garromex.app.companion.data.sameAs
import com.garromex.app.companion.data.teamRocketV3

/**
 * Party-menu / player-party addresses used by the battle switch path for the
 * running game. Game Boy generations use the telemetry's party switch instead.
 * Returns null when no mapping is known.
 */
fun battleSwitchAddrsFor(
    telemetry: TelemetryStore,
    game: GameKind?,
    romCode: String?,
    romRev: Int
): SwitchAddrs? {
    // Game Boy generations never use the fixed addresses below; without a telemetry party switch
    // the result is null.
    if (isGen1(game) || isGen2(game)) {
        val gps = telemetry.gbPartySwitch() ?: return null
        return SwitchAddrs(gb = gps)
    }
    // The first matching branch wins, so order matters. A branch whose lookup yields null returns
    // null, and later branches are not tried.
    return when {
        // Telemetry-reported retail engine addresses override every per-game entry.
        telemetry.retailEnginePartyMenu() != null ->
            telemetry.retailEnginePartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.FIRERED && romCode == "BPRE" && romRev == 1 ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Unlike revision 1 above, these revisions get the fixed addresses only when telemetry
        // reports a retail ROM.
        game == GameKind.FIRERED && telemetry.retailRom() && (
            (romCode == "BPRE" && romRev == 0) ||
                (romCode == "BPGE" && (romRev == 0 || romRev == 1))
            ) ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Codes starting AXV or AXP skip this branch so they can reach the ROM-routine branch
        // further down; a null code still matches.
        game == GameKind.EMERALD && runningEmeraldHack != null && (
            romCode == null || (!romCode.startsWith("AXV") && !romCode.startsWith("AXP"))
            ) ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        // Checked ahead of the legacy and BPEE branches below.
        game == GameKind.EMERALD && romCode == "BPEJ" ->
            SwitchAddrs(0x0203CB94L, 0x02024190L)
        game == GameKind.EMERALD && emeraldLegacy ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.EMERALD && (romCode == "BPEE" || romCode in EMERALD_EUROPEAN_CODES) ->
            SwitchAddrs(0x0203CEC8L, 0x020244ECL)
        game == GameKind.ORANGE_ISLANDS -> SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Must stay ahead of the generic FireRed hack branch, which gives the same addresses
        // without expanded.
        game == GameKind.FIRERED && runningLetsGo ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.FIRERED && activeNativeConfig sameAs { NATIVE_FRLG_PLUS } ->
            SwitchAddrs(0x0203AE90L, 0x02024204L)
        game == GameKind.FIRERED && runningFireRedHack != null ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        game == GameKind.TMT2 -> SwitchAddrs(0x0203242CL, 0x02032C94L)
        game == GameKind.ELITE_REDUX ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, 76, true) }
        // Version 3 reads addresses from telemetry; other versions use the fixed pair below.
        game == GameKind.TEAM_ROCKET && teamRocketV3 ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.TEAM_ROCKET -> SwitchAddrs(0x0203DE64L, 0x02025170L)
        game == GameKind.WISHES -> SwitchAddrs(0x02031BB0L, 0x02031EBCL)
        game == GameKind.CERULEUM -> SwitchAddrs(0x020372F0L, 0x02037748L, expanded = true)
        game == GameKind.GEN3_EVOLVED -> SwitchAddrs(0x020335C0L, 0x02033664L)
        game == GameKind.AMETHYST -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.UNBOUND -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.RADICAL_RED -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.GAIA -> SwitchAddrs(0x0203B0A0L, 0x02024284L)
        game == GameKind.ODYSSEY || game == GameKind.SWORD_SHIELD ||
            game == GameKind.GS_CHRONICLES || game == GameKind.AZOTH ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        // Symbol lookup from the running Hasep is preferred; the fixed pair is used only without
        // it.
        game == GameKind.HEART_AND_SOUL ->
            runningHasep?.let { SwitchAddrs(it.get("gPartyMenu"), it.get("gPlayerParty")) }
                ?: SwitchAddrs(0x020341FCL, 0x02034764L)
        game == GameKind.CELIA -> SwitchAddrs(0x0203B368L, 0x0202433CL)
        game == GameKind.ROWE -> SwitchAddrs(0x0203E774L, 0x02025128L, 76, true)
        game == GameKind.QUETZAL ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, 104) }
        game == GameKind.IMPERIUM -> SwitchAddrs(0x020370E0L, 0x020375F8L, expanded = true)
        game == GameKind.DREAMSTONE -> SwitchAddrs(0x02031E04L, 0x02032314L, expanded = true)
        game == GameKind.MONOMYTH ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, expanded = true) }
        game == GameKind.GLAZED -> SwitchAddrs(0x0203CEC8L, 0x020244ECL)
        game == GameKind.LAZARUS -> SwitchAddrs(0x0201B67CL, 0x0201B960L, expanded = true)
        game == GameKind.EMERALD_SEAGLASS -> SwitchAddrs(0x02019964L, 0x02019C20L)
        game == GameKind.RECHARGED_YELLOW ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.PLATINUM_EMERALD -> SwitchAddrs(0x02035998L, 0x02039418L)
        game == GameKind.PISCES -> SwitchAddrs(0x0203E368L, 0x02025174L)
        game == GameKind.MARIOMON ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, expanded = true) }
        game == GameKind.SOULGOLD ->
            telemetry.knownPartyMenu()?.let { (menu, party) ->
                // Party menu layout, when telemetry knows it.
                val grid = telemetry.knownPartyMenuStyle()?.let { (addr, style) -> GridOption(addr, style) }
                // grid stays null when telemetry knows no menu style.
                SwitchAddrs(menu, party, 96, grid = grid)
            }
        // Only non-J AXV/AXP codes. 'E' as the fourth character picks one routine and any other
        // letter picks the other. The result is null without an active native config.
        game == GameKind.EMERALD && romCode != null &&
            (telemetry.retailRom() || activeNativeConfig sameAs { NATIVE_ROYAL_SAPPHIRE }) &&
            (romCode.startsWith("AXV") || romCode.startsWith("AXP")) && romCode[3] != 'J' ->
            activeNativeConfig?.let { config ->
                // No party menu address here: the switch goes through a ROM routine instead.
                SwitchAddrs(
                    playerParty = config.playerParty,
                    hookRoutine = if (romCode[3] == 'E') 0x08001211L else 0x08001345L,
                    hookArg = 0x02020004L
                )
            }
        // The key joins code and revision, e.g. "BPRE" and 2 give "BPRE2"; a null code gives
        // "null2".
        game == GameKind.FIRERED && RETAIL_PORTS.containsKey(romCode + romRev) ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        else -> null
    }
}

/**
 * Drives the running game's battle menus by pressing its buttons: a request (an action, a move,
 * a party slot, back) becomes a plan of steps that [tick] plays one frame at a time through
 * [setScript]. Each step reads where the game's cursor is (the cursor arrays of [CursorAddrs] on
 * the GBA engines, the cursor the telemetry polls on Game Boy, the party menu of [SwitchAddrs])
 * and presses the direction that brings it nearer, then confirms once the cursor is there.
 *
 * @param setScript sets the scripted keys (GBA bits) and whether they replace the player's keys.
 * @param write writes game memory; used by the switch that goes through a ROM routine.
 * @param caller calls a game routine with four arguments and returns its result.
 * @param ballWriter writes game memory for [throwBall].
 */
class BattleInputController(
    private val setScript: (mask: Int, exclusive: Boolean) -> Unit,
    private val reader: MemoryReader,
    private val write: ((Long, ByteArray) -> Boolean)?,
    private val caller: ((Long, Int, Int, Int, Int) -> Long)?,
    private val ballWriter: ((Long, ByteArray) -> Boolean)? = write,
) {
    /**
     * The party layout a switch needs: the party menu at [partyMenu] and the party at
     * [playerParty] ([monSize] bytes a mon, personality first). Game Boy games give their party
     * switch as [gb]; games without a readable party menu switch through the ROM routine
     * [hookRoutine], whose argument block is at [hookArg].
     */
    class SwitchAddrs(
        val partyMenu: Long = 0L,
        val playerParty: Long = 0L,
        val monSize: Int = GEN3_MON_SIZE,
        val expanded: Boolean = false,
        val grid: GridOption? = null,
        val gb: GbPartySwitch? = null,
        val hookRoutine: Long = 0L,
        val hookArg: Long = 0L,
    )

    /** The party menu's layout byte, [style] bytes into the menu at [addr]; nonzero is the two-column grid. */
    class GridOption(val addr: Long, val style: Int)

    /** Which cursor cells the battle menus use. */
    enum class MenuCells(val hasBag: Boolean) {
        GEN3(true),
        /** The Gen 3 grid; the battle has no bag (ActiveTables.battleHasBag). */
        ELITE_REDUX(false),
    }

    /** The per-battler cursor arrays of the action menu ([action]) and the move menu ([move]). */
    class CursorAddrs(val action: Long, val move: Long, val cells: MenuCells)

    private sealed class Step {
        /** Moves the cursor of menu [state] onto [target]; [cell] gives a cursor value's (column, row). */
        class Walk(val state: Int, val target: Int, val cell: (Int) -> Pair<Int, Int>?) : Step()
        /** Presses A while in menu [state] and waits up to [timeout] frames for the menu to leave it. */
        class Confirm(val state: Int, val timeout: Int = CONFIRM_FRAMES) : Step()
        /** Presses [bits] once. */
        class Press(val bits: Int) : Step()
        /** Waits [frames] frames. */
        class Wait(val frames: Int) : Step()
        /** Waits up to [timeout] frames for menu [state]; a timeout drops the plan. */
        class WaitFor(val state: Int, val timeout: Int = WAIT_FRAMES) : Step()
        /** Runs [run] once; a false result drops the plan. */
        class Run(val run: () -> Boolean) : Step()
    }

    private val lock = Any()
    private val steps = ArrayDeque<Step>()
    private var frames = 0
    private var presses = 0
    private var pressing = 0
    private var stateNow: () -> Int? = { null }

    @Volatile private var battler = 0
    @Volatile private var state = 0
    @Volatile private var polledCursor = -1
    @Volatile private var cursorAddrs: CursorAddrs? = null
    @Volatile private var gen1 = false
    @Volatile private var runAsksFirst = false
    @Volatile private var walking = false

    /** Where a switch finds the party; null when this game cannot switch. */
    @Volatile var switchAddrs: SwitchAddrs? = null

    /** The battle menu state last seen (the BATTLE_INPUT_* values); 0 outside the menus. */
    val gameState: Int get() = state

    /** A plan is running; further requests are dropped until it ends. */
    val isBusy: Boolean get() = synchronized(lock) { steps.isNotEmpty() }

    /** Keeps the picture still while a plan drives the menus. */
    val holdFrame: Boolean get() = isBusy

    /** Silences the game while the cursor is being walked. */
    val muteGame: Boolean get() = walking

    /** The action (in the action menu) or move (in the move menu) the cursor rests on; -1 elsewhere. */
    val menuCursor: Int get() = when (state) {
        BATTLE_INPUT_ACTION_SELECT -> cursor(BATTLE_INPUT_ACTION_SELECT).let { c ->
            if (c < 0) -1 else (0..3).firstOrNull { actionCell(it) == c } ?: -1
        }
        BATTLE_INPUT_MOVE_SELECT -> cursor(BATTLE_INPUT_MOVE_SELECT)
        else -> -1
    }

    /** Reads the battle state now, between polls. */
    fun setStateNow(read: () -> Int?) {
        stateNow = read
    }

    fun setCursorAddrs(addrs: CursorAddrs?) {
        cursorAddrs = addrs
    }

    /** Game Boy menus: the cursor comes from the telemetry and moves are one column. */
    fun setGen1(on: Boolean) {
        gen1 = on
    }

    /** When on, the first Run only puts the cursor on RUN; a second Run confirms it. */
    fun setRunAsksFirst(on: Boolean) {
        runAsksFirst = on
    }

    /** The polled battle state: the battler choosing, the menu state and (Game Boy) the cursor. */
    fun onState(active: Int, state: Int, cursor: Int) {
        battler = active
        this.state = state
        polledCursor = cursor
    }

    fun selectAction(actionIndex: Int) {
        if (actionIndex !in 0..3) return
        if (actionIndex == ACTION_BAG && cursorAddrs?.cells?.hasBag == false) return
        val cell = actionCell(actionIndex)
        if (current() != BATTLE_INPUT_ACTION_SELECT) return
        val walk = Step.Walk(BATTLE_INPUT_ACTION_SELECT, cell, ::gridCell)
        // A shiny foe: the first Run stops on RUN, the second (cursor already there) confirms it.
        if (actionIndex == ACTION_RUN && runAsksFirst && cursor(BATTLE_INPUT_ACTION_SELECT) != cell) {
            queue(listOf(walk))
            return
        }
        queue(listOf(walk, Step.Confirm(BATTLE_INPUT_ACTION_SELECT)))
    }

    fun selectMove(moveIndex: Int) {
        if (moveIndex !in 0..3) return
        val moves = listOf(
            Step.Walk(BATTLE_INPUT_MOVE_SELECT, moveIndex, if (gen1) ::columnCell else ::gridCell),
            Step.Confirm(BATTLE_INPUT_MOVE_SELECT),
        )
        when (current()) {
            BATTLE_INPUT_MOVE_SELECT -> queue(moves)
            // From the action menu, FIGHT opens the move menu first.
            BATTLE_INPUT_ACTION_SELECT -> queue(listOf(
                Step.Walk(BATTLE_INPUT_ACTION_SELECT, actionCell(ACTION_FIGHT), ::gridCell),
                Step.Confirm(BATTLE_INPUT_ACTION_SELECT),
                Step.WaitFor(BATTLE_INPUT_MOVE_SELECT),
            ) + moves)
        }
    }

    /** Backs out of the move menu, the target choice or the party menu with B. */
    fun back() {
        when (current()) {
            BATTLE_INPUT_MOVE_SELECT, BATTLE_INPUT_TARGET_SELECT, BATTLE_INPUT_PARTY_OPEN ->
                queue(listOf(Step.Press(KEY_B)))
        }
    }

    /** Sends out the party mon with this personality (Game Boy: its party key). */
    fun switchTo(personality: Long) {
        val addrs = switchAddrs ?: return
        val now = current()
        if (now != BATTLE_INPUT_ACTION_SELECT && now != BATTLE_INPUT_PARTY_OPEN) return
        val gb = addrs.gb
        val party = mutableListOf<Step>()
        if (now == BATTLE_INPUT_ACTION_SELECT) {
            if (gb == null && addrs.hookRoutine != 0L) {
                // No party menu: the ROM routine makes the switch from its argument block.
                val slot = gen3Slot(addrs, personality) ?: return
                queue(listOf(Step.Run { hookSwitch(addrs, slot) }))
                return
            }
            party += Step.Walk(BATTLE_INPUT_ACTION_SELECT, actionCell(ACTION_POKEMON), ::gridCell)
            party += Step.Confirm(BATTLE_INPUT_ACTION_SELECT)
            party += Step.WaitFor(BATTLE_INPUT_PARTY_OPEN)
            // The menu draws the party in the order it shows before the slots are read.
            party += Step.Wait(PARTY_SETTLE_FRAMES)
        }
        if (gb != null) {
            // The party is read once the menu is open, in the order it shows.
            party += Step.Run { gbSwitch(gb, personality) }
        } else {
            if (addrs.partyMenu == 0L) return
            party += Step.Run { gen3Switch(addrs, personality) }
        }
        queue(party)
    }

    /** Drops the running plan and lets go of every scripted key. */
    fun cancel() = synchronized(lock) {
        steps.clear()
        reset()
        release()
    }

    /**
     * Throws ball [itemId] as if it had been picked in the bag: the item goes into the game's
     * chosen-item variable, one is taken out of the bag through [removeBagItem], and the battler's
     * controller is set to the routine that reports the chosen item. Only in the action menu, and
     * not while the screen fades.
     */
    fun throwBall(fns: BattleBall.Fns, itemId: Int, removeBagItem: Long) {
        val write = ballWriter ?: return
        val call = caller ?: return
        if (current() != BATTLE_INPUT_ACTION_SELECT || isBusy) return
        val fading = runCatching {
            reader.readCoreMemory(fns.paletteFade + fns.paletteActiveOff, 1)[0].toInt() and FADE_ACTIVE != 0
        }.getOrDefault(true)
        if (fading) return
        if (!write(fns.itemIdVar, le(itemId.toLong(), 2))) return
        call(removeBagItem, itemId, 1, 0, 0)
        write(fns.controllerFuncs + battler * 4L, le(fns.completeWhenChose or 1L, 4))
    }

    /** Plays one frame of the running plan. */
    fun tick(): Unit = synchronized(lock) {
        val step = steps.firstOrNull() ?: return
        walking = step is Step.Walk
        if (pressing > 0) {
            // A press is held for PRESS_FRAMES, then let go for GAP_FRAMES before the next look.
            if (--pressing == GAP_FRAMES) setScript(0, true)
            if (pressing > 0) return
        }
        when (step) {
            is Step.Walk -> {
                if (state != step.state) return drop()
                val at = cursor(step.state)
                if (at == step.target) return next()
                val to = step.cell(step.target) ?: return drop()
                // A cursor not (yet) in this menu's cells is waited for, not walked blind.
                val from = step.cell(at)
                if (at < 0 || from == null) {
                    if (++frames > WAIT_FRAMES) drop()
                    return
                }
                if (++presses > MAX_PRESSES) return drop()
                press(direction(from, to))
            }
            is Step.Confirm -> when {
                frames == 0 -> {
                    if (state != step.state) return drop()
                    frames++
                    press(KEY_A)
                }
                state != step.state -> next()
                ++frames > step.timeout -> drop()
            }
            is Step.Press -> if (frames++ == 0) press(step.bits) else next()
            is Step.Wait -> if (++frames >= step.frames) next()
            is Step.WaitFor -> when {
                state == step.state -> next()
                ++frames > step.timeout -> drop()
            }
            is Step.Run -> {
                next()
                if (!step.run()) drop()
            }
        }
    }

    // ---- party switch ------------------------------------------------------------------

    /** The party slot holding [personality] in a Gen 3 party; null when none does. */
    private fun gen3Slot(addrs: SwitchAddrs, personality: Long): Int? = runCatching {
        val bytes = reader.readCoreMemory(addrs.playerParty, addrs.monSize * PARTY_SIZE)
        (0 until PARTY_SIZE).firstOrNull { u32(bytes, it * addrs.monSize) == personality and 0xFFFFFFFFL }
    }.getOrNull()

    /** Plans the walk to the mon's slot in the open Gen 3 party menu, then SHIFT in its submenu. */
    private fun gen3Switch(addrs: SwitchAddrs, personality: Long): Boolean {
        val slot = gen3Slot(addrs, personality) ?: return false
        val grid = addrs.grid?.let { g ->
            runCatching { reader.readCoreMemory(g.addr + g.style, 1)[0].toInt() != 0 }.getOrDefault(false)
        } == true
        steps.addFirst(Step.Confirm(BATTLE_INPUT_PARTY_OPEN))
        // The submenu opens on SHIFT.
        steps.addFirst(Step.Wait(SUBMENU_FRAMES))
        steps.addFirst(Step.Press(KEY_A))
        steps.addFirst(Step.Walk(BATTLE_INPUT_PARTY_OPEN, slot, if (grid) ::partyGridCell else ::columnCell))
        return true
    }

    /** The Game Boy switch: the mon's row in the party list, then SWITCH, the submenu's first row. */
    private fun gbSwitch(gb: GbPartySwitch, key: Long): Boolean {
        val party = runCatching { gb.party(reader) }.getOrNull() ?: return false
        val slot = party.indexOfFirst { it.key == key }
        if (slot < 0 || party[slot].hp == 0) return false
        if (runCatching { gb.outSlot(reader) }.getOrNull() == slot) return false
        val forced = runCatching { gb.menu(reader)?.forced }.getOrNull() == true
        val plan = mutableListOf<Step>(Step.Walk(BATTLE_INPUT_PARTY_OPEN, slot, ::columnCell))
        if (forced) {
            // The switch prompt sends the mon out straight from the list.
            plan += Step.Confirm(BATTLE_INPUT_PARTY_OPEN)
        } else {
            plan += Step.Press(KEY_A)
            plan += Step.Walk(BATTLE_INPUT_PARTY_OPEN, GB_SUBMENU_CURSOR, ::submenuCell)
            plan += Step.Confirm(BATTLE_INPUT_PARTY_OPEN)
        }
        for (s in plan.asReversed()) steps.addFirst(s)
        return true
    }

    /** The ROM-routine switch: the slot goes into the argument block, then the routine runs on it. */
    private fun hookSwitch(addrs: SwitchAddrs, slot: Int): Boolean {
        val write = write ?: return false
        val call = caller ?: return false
        if (!write(addrs.hookArg, byteArrayOf(slot.toByte()))) return false
        call(addrs.hookRoutine, addrs.hookArg.toInt(), slot, 0, 0)
        return true
    }

    // ---- cursor and cells --------------------------------------------------------------

    /** The cursor of menu [menu]: from the cursor arrays, else the polled one; -1 when unknown. */
    private fun cursor(menu: Int): Int {
        if (state != menu) return -1
        val addrs = cursorAddrs
        if (!gen1 && addrs != null && menu != BATTLE_INPUT_PARTY_OPEN) {
            val base = if (menu == BATTLE_INPUT_ACTION_SELECT) addrs.action else addrs.move
            return runCatching { reader.readCoreMemory(base + battler, 1)[0].toInt() and 0xFF }.getOrDefault(-1)
        }
        if (menu == BATTLE_INPUT_PARTY_OPEN) {
            val addrs2 = switchAddrs
            if (addrs2?.gb == null && addrs2 != null && addrs2.partyMenu != 0L) {
                return runCatching { reader.readCoreMemory(addrs2.partyMenu + PARTY_SLOT_OFF, 1)[0].toInt() }
                    .getOrDefault(-1)
            }
        }
        return if (gen1 || menu == BATTLE_INPUT_PARTY_OPEN) polledCursor else -1
    }

    /** The action menu cell of [action]: the party switch's own mapping on Game Boy, else the action. */
    private fun actionCell(action: Int): Int =
        if (gen1) switchAddrs?.gb?.actionCell(action) ?: GB_ACTION_CELLS[action] else action

    private fun current(): Int = runCatching { stateNow() }.getOrNull()?.also { state = it } ?: state

    private fun queue(plan: List<Step>) = synchronized(lock) {
        // One plan at a time: a request while one runs is dropped.
        if (steps.isNotEmpty()) return
        steps.addAll(plan)
        reset()
    }

    private fun press(bits: Int) {
        setScript(bits, true)
        pressing = PRESS_FRAMES + GAP_FRAMES
    }

    private fun next() {
        if (steps.isNotEmpty()) steps.removeFirst()
        frames = 0
        if (steps.isEmpty()) finish()
    }

    private fun drop() {
        steps.clear()
        finish()
    }

    private fun finish() {
        reset()
        release()
    }

    private fun reset() {
        frames = 0
        presses = 0
        pressing = 0
        walking = false
    }

    private fun release() = setScript(0, false)

    companion object {
        private const val KEY_A = 1
        private const val KEY_B = 2
        private const val KEY_RIGHT = 16
        private const val KEY_LEFT = 32
        private const val KEY_UP = 64
        private const val KEY_DOWN = 128

        private const val ACTION_FIGHT = 0
        private const val ACTION_BAG = 1
        private const val ACTION_POKEMON = 2
        private const val ACTION_RUN = 3

        /** Game Boy battle menu cells (0 FIGHT, 1 PkMn, 2 ITEM, 3 RUN) of the actions. */
        private val GB_ACTION_CELLS = intArrayOf(0, 2, 1, 3)

        private const val PARTY_SIZE = 6
        private const val GEN3_MON_SIZE = 100
        /** The party menu's slot cursor (s8) in Gen 3's party menu struct. */
        private const val PARTY_SLOT_OFF = 9L
        /** The active bit of the palette fade's flag byte. */
        private const val FADE_ACTIVE = 0x80

        private const val PRESS_FRAMES = 3
        private const val GAP_FRAMES = 5
        private const val MAX_PRESSES = 12
        private const val CONFIRM_FRAMES = 90
        private const val WAIT_FRAMES = 180
        private const val SUBMENU_FRAMES = 20
        private const val PARTY_SETTLE_FRAMES = 30

        /** A 2x2 menu: cursor values 0..3 row by row. */
        private fun gridCell(c: Int): Pair<Int, Int>? = if (c in 0..3) (c and 1) to (c shr 1) else null

        /** A one-column list (moves, the party list up to its cancel row). */
        private fun columnCell(c: Int): Pair<Int, Int>? = if (c in 0..GB_PARTY_CANCEL) 0 to c else null

        /** A Game Boy mon submenu: its rows are polled past [GB_SUBMENU_CURSOR]. */
        private fun submenuCell(c: Int): Pair<Int, Int>? = if (c >= GB_SUBMENU_CURSOR) 0 to c - GB_SUBMENU_CURSOR else null

        /** The party as a two-column grid of three rows. */
        private fun partyGridCell(c: Int): Pair<Int, Int>? = if (c in 0 until PARTY_SIZE) (c % 2) to (c / 2) else null

        /** The d-pad key leading from cell [from] to [to]; rows first. */
        private fun direction(from: Pair<Int, Int>, to: Pair<Int, Int>): Int = when {
            to.second < from.second -> KEY_UP
            to.second > from.second -> KEY_DOWN
            to.first < from.first -> KEY_LEFT
            else -> KEY_RIGHT
        }

        private fun u32(b: ByteArray, o: Int): Long =
            (b[o].toLong() and 0xFF) or ((b[o + 1].toLong() and 0xFF) shl 8) or
                ((b[o + 2].toLong() and 0xFF) shl 16) or ((b[o + 3].toLong() and 0xFF) shl 24)

        private fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    }
}
