package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.SnapshotView
import kotlinx.coroutines.delay
import kotlin.math.cos

@Composable
fun DsBattleMenu(
    snapshot: SnapshotView,
    state: DsBattleMenuState,
    input: BattleInput?,
    rect: Rect?,
    visible: Boolean,
    interactive: Boolean = true,
    compact: Boolean = false,
    revealMoves: Boolean = true,
    onRect: (Rect?) -> Unit = {},
) {
    // Read the live callback so a recomposition that replaces it can't leave a stale lambda.
    val currentOnRect = rememberUpdatedState(onRect)
    // Clear the reported cursor rect once this composable leaves composition.
    DisposableEffect(Unit) {
        onDispose { currentOnRect.value(null) }
    }

    val battleInputState = snapshot.battleInputState
    val busy = rememberBattleInputBusy(input)

    // Input states 2 and 3 map to modes 1 and 2; any other state, or a hidden, non-interactive,
    // unplaced or inputless menu, gives mode 0.
    val inputMode = if (!visible || !interactive || rect == null || input == null) {
        0
    } else when (battleInputState) {
            2 -> 1
            3 -> 2
            else -> 0
        }
    // Battler 2 reads the second player entry; if that entry is missing, fall back to the first.
    val mon = snapshot.battlePlayer.getOrElse(if (snapshot.battleActiveBattler == 2) 1 else 0) {
        snapshot.battlePlayer.getOrNull(0)
    }
    // At most four moves are shown; with revealMoves off their effects are blanked.
    val list = (mon?.moves ?: emptyList()).take(4).map { if (revealMoves) it else it.copy(effects = emptyList()) }
    // Prefer the party's shown name when species, level and hp all match; otherwise the mon's own
    // name, or "" with no mon.
    val s = mon?.let { m ->
        snapshot.party.find { it.species == m.species && it.level == m.level && it.hp == m.hp }?.shownName ?: m.name
    } ?: ""
    val empty = snapshot.enemyParty.isEmpty()
    var leaving by remember { mutableStateOf(false) }
    val pair = if (!snapshot.inBattle || mon == null) null else mon.species to mon.personality
    LaunchedEffect(leaving) {
        if (leaving) {
            delay(1000L)
            leaving = false
        }
    }
    // A new species/personality pair resets the menu state, so one battle's cursor never carries
    // into the next.
    SideEffect {
        if (pair == null) {
            battleIdentityKey = null
            state.reset()
        } else if (pair != battleIdentityKey) {
            battleIdentityKey = pair
            leaving = false
            state.reset()
        } else if (inputMode == 0 && snapshot.battleInputState != 4 && snapshot.battleInputState != 5) {
            // Outside of input and animation, drop the held selection and re-arm the menu.
            state.sel = 0
            // With no enemy party the prompt stays off; otherwise a cleared prompt is re-armed
            // with att, cat and mode back at 0.
            if (empty) {
                state.ask = 0
            } else if (state.ask == 0) {
                state.ask = 1
                state.att = 0
                state.cat = 0
                state.mode = 0
            }
            // Locks clear only when idle and the input state is neither 1 nor 2.
            if (!busy && snapshot.battleInputState != 1 && snapshot.battleInputState != 2) {
                state.fightLock = 0
                state.bagLock = 0
            }
        }
    }
    // Hold the last selection's box one beat after input ends so it spins out rather than popping.
    var holdLast by remember { mutableIntStateOf(0) }
    val holding = battleInputState == 4 || battleInputState == 5
    LaunchedEffect(inputMode, holding) {
        if (inputMode != 0) {
            holdLast = inputMode
        } else if (!holding) {
            // Skip the 300 ms hold while leaving, so the box drops at once.
            if (!leaving) delay(300L)
            holdLast = 0
        }
    }
    // Leaving wins over live input, which wins over the held box.
    val selected = when {
        leaving -> 0
        inputMode != 0 -> inputMode
        !visible || rect == null -> 0
        else -> holdLast
    }
    val cornerShown = inputMode != 0 && !leaving && selected != 0 && rect != null

    // Drop the reported rect whenever the corner isn't shown.
    SideEffect {
        if (!cornerShown) currentOnRect.value(null)
    }
    if (selected == 0 || rect == null) return
    val enabled = busy || inputMode == 0
    val look = DsLook.of(snapshot.game)
    val density = LocalDensity.current
    val metrics = rememberGbaTextMetrics(1.3f)
    val uValue = rememberGbaTextMetrics().u
    val cursorPulse = rememberDsCursorPulse()

    if (look == DsLook.XY) {
        if (holding || !interactive) {
            SideEffect {
                currentOnRect.value(null)
            }
            return
        }
        val iconAsset = mon?.iconAsset
        val pulse = rememberLoopPhase(420, 6, true)
        val phase = pulse.value
        // Eases phase into 0..1: phase 0 gives 0, 0.5 gives 0.5, 1 gives 1.
        val amount = (1f - cos(phase * Math.PI.toFloat())) * 0.5f
        Modifier.onGloballyPositioned { coordinates ->
            currentOnRect.value(coordinates.boundsInWindow())
        }.let {
            // The rect is only reported through this modifier while the corner is shown.
            XyBattleCorner(state, rect, selected, enabled, list, iconAsset, amount, revealMoves, if (cornerShown) it else Modifier)
        }
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        renderBox(density, rect, look, selected, compact, uValue, s, metrics, cornerShown, currentOnRect, state, cursorPulse, enabled, list)
    }
}
