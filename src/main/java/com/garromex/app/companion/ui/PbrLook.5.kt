package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr

// Content of one animated page of the battle controls: actions, moves, party or wait.
@Composable
private fun PbrBattleControlsPage(
    step: Int,
    enabled: Boolean,
    input: BattleInput?,
    party: List<MonView>,
    opposing: List<MonView>,
    battleMon: MonView?,
    main: MonView,
    hints: Boolean,
    selectedAction: Int,
    selectedMove: Int,
    scale: Float,
    density: Density,
    locked: Boolean,
    movesOpen: MutableState<Boolean>,
    partyOpen: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedContentScope,
    page: PbrPage
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (page) {
            PbrPage.ACTIONS -> {
                Column(
                    modifier = Modifier.width(scaledDp(density, scale, 382f)),
                    verticalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                    horizontalAlignment = Alignment.Start
                ) {
                    val fightLabel = tr("FIGHT")
                    // Keyed on battleMon and input so the click handler always acts on the current
                    // mon and input.
                    val onFight = remember(battleMon, input) {
                        { onFightClick(battleMon, input, movesOpen) }
                    }
                    // The keycap is hidden when the battle mon has no moves to pick from.
                    PbrButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(scaledDp(density, scale, 100f)),
                        scale = scale,
                        enabled = enabled,
                        onClick = onFight,
                        selected = selectedAction == 0,
                        hideKeycap = battleMon?.moves.isNullOrEmpty(),
                        keycapLabel = fightLabel,
                        content = { PbrFightLabel(fightLabel, density, scale) }
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                        verticalAlignment = Alignment.Top
                    ) {
                        val pokemonLabel = tr("POKéMON")
                        // The keycap is shown only while locked.
                        val onPokemon = remember(locked, input) {
                            { onPokemonClick(locked, input, partyOpen) }
                        }
                        // Action indices here are 0 for fight, 2 for party and 3 for give in. No
                        // button on this page selects 1.
                        PbrButton(
                            modifier = Modifier
                                .weight(1f)
                                .height(scaledDp(density, scale, 98f)),
                            scale = scale,
                            enabled = enabled,
                            onClick = onPokemon,
                            selected = selectedAction == 2,
                            hideKeycap = !locked,
                            keycapLabel = pokemonLabel,
                            content = { PbrPokemonLabel(pokemonLabel, density, scale) }
                        )
                        val giveInLabel = tr("GIVE IN")
                        // Giving in sends action 3 straight to the input, and no page change
                        // happens on this side.
                        val onGiveIn: () -> Unit = remember(input) {
                            { input?.selectAction(3) }
                        }
                        PbrButton(
                            modifier = Modifier
                                .weight(1f)
                                .height(scaledDp(density, scale, 98f)),
                            scale = scale,
                            enabled = enabled,
                            onClick = onGiveIn,
                            selected = selectedAction == 3,
                            keycapLabel = giveInLabel,
                            content = { PbrGiveInLabel(giveInLabel, density, scale) }
                        )
                    }
                }
            }

            PbrPage.MOVES -> {
                // On step 2 back only closes the move list; otherwise it goes back in the game.
                val closeMoves = if (step == 2) {
                    // This remember sits inside the step check, so the lambda is created when step
                    // becomes 2 and dropped when it leaves 2. It is not keyed, so it keeps the
                    // movesOpen state from the composition where it was first made.
                    remember {
                        { setMovesOpen(movesOpen, false) }
                    }
                } else {
                    null
                }
                // Keyed on closeMoves so that moving onto or off step 2 swaps between closing the
                // list and going back in the game.
                val onBack: () -> Unit = remember(closeMoves, input) {
                    {
                        if (closeMoves != null) {
                            closeMoves()
                        } else {
                            input?.back()
                        }
                    }
                }
                CompanionBackHandler(enabled = enabled, onBack = onBack)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 18f)),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Column(
                        modifier = Modifier.width(scaledDp(density, scale, 382f)),
                        verticalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                        horizontalAlignment = Alignment.Start
                    ) {
                        repeat(2) { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                                verticalAlignment = Alignment.Top
                            ) {
                                repeat(2) { column ->
                                    val slot = row * 2 + column
                                    // This is null when there is no battle mon or it knows fewer
                                    // than four moves. The card is still drawn, so the grid keeps
                                    // four cells.
                                    val move = battleMon?.moves?.getOrNull(slot)
                                    val onMove: () -> Unit = remember(input, slot) {
                                        { input?.selectMove(slot) }
                                    }
                                    PbrMoveCard(
                                        move = move,
                                        slot = slot,
                                        scale = scale,
                                        enabled = enabled,
                                        hints = hints,
                                        selected = selectedMove == slot,
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(scaledDp(density, scale, 98f)),
                                        onClick = onMove
                                    )
                                }
                            }
                        }
                    }
                    // isLast is true when back will leave this screen in the game rather than just
                    // close the move list.
                    PbrBackButton(
                        scale = scale,
                        enabled = enabled,
                        isLast = closeMoves == null,
                        modifier = Modifier.size(
                            scaledDp(density, scale, 100f),
                            scaledDp(density, scale, 98f)
                        ),
                        onClick = onBack
                    )
                }
            }

            PbrPage.PARTY -> {
                // On step 5 the party page is the game's own screen, so back goes back in the
                // game. On any other step it only closes the party overlay.
                val closeParty: () -> Unit = remember(step, input) {
                    {
                        if (step == 5) input?.back() else setPartyOpen(partyOpen, false)
                    }
                }
                CompanionBackHandler(
                    enabled = enabled,
                    onBack = remember(closeParty) { { closeParty() } }
                )
                // The recommendation is only worked out when hints are on. It is recomputed
                // whenever the party, main or opposing mons change.
                val best = remember(party, main, opposing, hints) {
                    if (hints) recommendedSwitch(party, main, opposing) else null
                }
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    PbrPartyGrid(
                        party = party,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        hints = remember(best, opposing) {
                            { mon ->
                                when {
                                    // Compared by identity, so only the exact instance returned by
                                    // recommendedSwitch gets BEST, even if another party entry
                                    // holds equal data. BEST is checked before OUT, so a
                                    // recommended mon is never also tagged OUT.
                                    mon === best -> tr("BEST") to Color(0xFFC9A030)
                                    isOut(mon, opposing) -> tr("OUT") to Color(0xFF6E7C88)
                                    else -> null
                                }
                            }
                        },
                        enabled = remember(enabled, opposing) {
                            { mon -> enabled && canSendIn(mon, opposing) }
                        },
                        selectedRing = true,
                        onClick = remember(input) {
                            { mon -> input?.switchTo(mon.personality) }
                        }
                    )
                    Spacer(modifier = Modifier.width(scaledDp(density, scale, 10f)))
                    // The back button is drawn at 80% of the page scale, so it fits beside the
                    // party grid.
                    PbrBackButton(
                        scale = 0.8f * scale,
                        enabled = enabled,
                        isLast = step == 5,
                        modifier = Modifier
                            .padding(bottom = scaledDp(density, scale, 40f))
                            .size(
                                scaledDp(density, scale, 80f),
                                scaledDp(density, scale, 78f)
                            ),
                        onClick = remember(closeParty) { { closeParty() } }
                    )
                }
            }

            // Nothing is drawn while waiting, but the Box still fills the page.
            PbrPage.WAIT -> Unit
        }
    }
}
