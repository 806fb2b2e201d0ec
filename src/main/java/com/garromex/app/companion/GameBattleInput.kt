/*
 * Connects battle telemetry to a BattleInputController and turns its output into key presses.
 * keys() runs once per frame: it merges the controller's scripted key mask into the player's held
 * keys, and on every fourth frame poll() reads the latest battle state and passes it with the menu
 * cursor to the controller and the observer callbacks. The controller sets script and exclusive
 * through its setScript callback, and keys() reads them. sampled() updates the controller's
 * game-specific settings from the current snapshot, and most BattleInput members forward to the
 * controller or to injected callbacks.
 */
package com.garromex.app.companion

import com.garromex.app.BattleInputController
import com.garromex.app.ScriptInput
import com.garromex.app.battleSwitchAddrsFor
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.isDsGame
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.isGen1
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.showsBattle

/** Battle input for connected games: polls battle telemetry, feeds it to BattleInputController and
 *  merges the controller's scripted keys into the player's input. */
internal class GameBattleInput(
    private val telemetry: TelemetryStore,
    private val romCode: String?,
    private val romRev: Int,
    input: ScriptInput? = null,
    reader: MemoryReader = InProcessReader,
    writer: ((Long, ByteArray) -> Boolean)? = null,
    caller: ((Long, Int, Int, Int, Int) -> Long)? = null,
    var changed: () -> Unit = {},
    /** Whether the game is currently silenced. */
    private val silent: () -> Boolean = { false },
    /** Keep reporting changes while a battle is running but the snapshot does not show it. */
    private val retryUnshownBattle: Boolean = false,
    ballWriter: ((Long, ByteArray) -> Boolean)? = writer,
) : BattleInput {
    // Key mask from the controller; when exclusive is true it replaces the player's keys instead
    // of being added to them.
    private var script = 0
    private var exclusive = false
    // Last state pair seen by poll(), so changed() fires only when the state differs.
    private var lastState: Pair<Int, Int>? = null
    private var frames = 0

    var stateObserved: (Int) -> Unit = {}
    var turnObserved: (Int, Int) -> Unit = { _, _ -> }
    var undoTurnsOf: () -> Int = { 0 }
    var onUndoTurn: () -> Unit = {}

    val controller: BattleInputController

    var ball: GameLastBall? = null
        internal set

    override val lastBall: ItemView? get() = ball?.current

    override fun throwBall() = ball?.throwBall() ?: Unit

    override val undoTurns: Int get() = undoTurnsOf()

    override fun undoTurn() = onUndoTurn()

    init {
        // The setScript callback also forwards the mask and routing flag to input, when one is
        // given.
        controller = BattleInputController(
            setScript = { mask, route ->
                script = mask
                exclusive = route
                input?.setScript(mask, route)
            },
            reader = reader,
            write = writer,
            caller = caller,
            ballWriter = ballWriter,
        )
        // Lets the controller fetch the current state on demand; it gets only the pair's second
        // value, or null when telemetry returns nothing.
        controller.setStateNow { telemetry.refreshBattleInputFast()?.second }
    }

    override val busy: Boolean get() = controller.isBusy
    override val menuCursor: Int get() = controller.menuCursor
    override val gameSilent: Boolean get() = silent()
    override val canSwitch: Boolean get() = controller.switchAddrs != null

    val gameState: Int get() = controller.gameState
    val holdPicture: Boolean get() = controller.holdFrame
    val quietPress: Boolean get() = controller.muteGame

    /** Feeds the latest battle state to the controller and observers, and reports changes. */
    fun poll() {
        val state = telemetry.refreshBattleInputFast() ?: return
        controller.onState(state.first, state.second, telemetry.battleMenuCursor())
        stateObserved(state.second)
        turnObserved(state.second, controller.menuCursor)
        // For example, going from (a, 0) to (a, 5) fires changed(). With retryUnshownBattle set, a
        // nonzero second value that the snapshot does not show as a battle fires changed() on
        // every poll, even when the state is unchanged.
        if (state != lastState || (retryUnshownBattle && state.second != 0 && !telemetry.snapshot.value.showsBattle)) {
            lastState = state
            changed()
        }
    }

    /** Called every frame: polls every 4th frame, ticks the controller and returns the keys to press. */
    fun keys(held: Int): Int {
        val tick = frames++
        if (tick % 4 == 0) poll()
        controller.tick()
        // For example, held 0b0001 with script 0b0100 gives 0b0101, but with exclusive set it
        // gives 0b0100.
        return if (exclusive) script else held or script
    }

    /** Updates the controller's game-specific settings from the current snapshot. */
    fun sampled() {
        val snapshot = telemetry.snapshot.value
        val gbGame = snapshot.game?.let { isGameBoyGame(it) } == true
        // This runs before the connection check, so it is updated even when disconnected. It is
        // true only for games that are neither Game Boy nor DS and have a shiny opponent.
        controller.setRunAsksFirst(!gbGame && !isDsGame(snapshot.game) && snapshot.battleOpponent.any { it.shiny })
        if (!snapshot.connected) return
        controller.setGen1(isGen1(snapshot.game) || isGen2(snapshot.game))
        // Null when telemetry does not know the cursor addresses; otherwise the menu layout is
        // ELITE_REDUX for that game and GEN3 for all others.
        controller.setCursorAddrs(telemetry.knownCursorAddrs()?.let {
            BattleInputController.CursorAddrs(
                it.first, it.second,
                if (snapshot.game == GameKind.ELITE_REDUX) BattleInputController.MenuCells.ELITE_REDUX else BattleInputController.MenuCells.GEN3,
            )
        })
        controller.switchAddrs = battleSwitchAddrsFor(telemetry, snapshot.game, romCode, romRev)
    }

    override fun selectAction(actionIndex: Int) = controller.selectAction(actionIndex)
    override fun selectMove(moveIndex: Int) = controller.selectMove(moveIndex)
    override fun back() = controller.back()
    override fun switchTo(personality: Long) = controller.switchTo(personality)
    fun cancel() = controller.cancel()

}
