/*
 * Runs the level-up-all dialog as a small state machine. Each LevelUpStep value stands for one
 * screen. LevelUpAllFlow draws the screen for the current step and passes the next step, or null
 * to close, to its callback. The caller holds the current step and must feed every emitted step
 * back in. startLevelUp enters with Who, and the path runs through Target or PickLevel/Planning to
 * a LevelUpChoice, then Moves and Confirm. Ask repeats while the LevelUpSession has questions, and
 * write applies the plan and turns the result into a Notice.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.data.LevelUpChoice
import com.garromex.app.companion.data.LevelUpOffer
import com.garromex.app.companion.data.LevelUpResult
import com.garromex.app.companion.data.LevelUpScope
import com.garromex.app.companion.data.LevelUpSession
import com.garromex.app.companion.data.MoveQuestion
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.i18n.trGuide
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Steps of the level-up-all flow. Passing null instead of a step closes it.
 */
sealed interface LevelUpStep {
    /**
     * First screen, where a scope is chosen; the offer rides along in every later step so each
     * screen can reach it without shared state.
     */
    data class Who(val offer: LevelUpOffer) : LevelUpStep
    /**
     * Carries the chosen scope so the later choices are limited to it.
     */
    data class Target(val offer: LevelUpOffer, val scope: LevelUpScope) : LevelUpStep
    /**
     * The range comes from offer.pickable and bounds the level slider; this step is only built
     * when that range is non-null.
     */
    data class PickLevel(
        val offer: LevelUpOffer,
        val scope: LevelUpScope,
        val range: IntRange,
    ) : LevelUpStep
    /** Shown while the choice for [level] is being worked out. */
    data class Planning(
        val offer: LevelUpOffer,
        val scope: LevelUpScope,
        val level: Int,
    ) : LevelUpStep
    /**
     * Only reached through afterTarget, so choice.planned is never empty here.
     */
    data class Moves(val offer: LevelUpOffer, val choice: LevelUpChoice) : LevelUpStep
    /**
     * When ask is true, each new move is put to the player; when false, the session skips all
     * questions.
     */
    data class Confirm(
        val offer: LevelUpOffer,
        val choice: LevelUpChoice,
        val ask: Boolean,
    ) : LevelUpStep
    /**
     * Holds the same session object across successive Ask steps, so answers pile up in it until
     * write runs.
     */
    data class Ask(
        val offer: LevelUpOffer,
        val session: LevelUpSession,
        val question: MoveQuestion,
    ) : LevelUpStep
    /**
     * Ends the flow; both OK and dismiss close it.
     */
    data class Notice(val message: String) : LevelUpStep
}

/** Asks for an offer and opens the flow with it, or with a notice when there is none. */
fun startLevelUp(s: CompanionSettings, go: (LevelUpStep?) -> Unit) {
    // A null offer means the game is in a state where nothing can be raised, so the flow opens
    // straight on a notice.
    s.levelUpOffer { offer ->
        go(
            offer?.let { LevelUpStep.Who(it) }
                ?: LevelUpStep.Notice(tr("Finish what's on the screen and try again from the field.")),
        )
    }
}

/**
 * Either shows the session's next question or, once there is none, writes the plan.
 */
private fun nextStep(
    s: CompanionSettings,
    offer: LevelUpOffer,
    session: LevelUpSession,
    go: (LevelUpStep?) -> Unit,
) {
    // A null question means no questions are left.
    val question = session.next()
    if (question != null) go(LevelUpStep.Ask(offer, session, question)) else write(s, offer, session, go)
}

/**
 * Reads the plan, closes the dialog while levelUpApply runs, and reopens it with a notice built
 * from the result.
 */
private fun write(
    s: CompanionSettings,
    offer: LevelUpOffer,
    session: LevelUpSession,
    go: (LevelUpStep?) -> Unit,
) {
    val plan = session.planned()
    // Closing before the apply leaves no screen open to pick from while the write is underway.
    go(null)
    s.levelUpApply(plan, offer.rules) { result ->
        go(LevelUpStep.Notice(when (result) {
            // The count is the plan's size at write time; a plan of three entries reads "3 POKéMON
            // RAISED.".
            LevelUpResult.DONE -> tr("{0} POKéMON RAISED.", plan.size) + "\n" +
                tr("Save in the game to keep it.")
            LevelUpResult.NOT_NOW ->
                tr("Finish what's on the screen and try again from the field.")
            LevelUpResult.CHANGED ->
                tr("Your party or PC changed. Nothing was raised.")
            LevelUpResult.FAILED ->
                tr("Something went wrong. Nothing was raised.")
        }))
    }
}

/**
 * An empty plan becomes a notice, so the move and confirm screens never show zero Pokémon.
 */
private fun afterTarget(offer: LevelUpOffer, hit: LevelUpChoice): LevelUpStep =
    if (hit.planned.isEmpty()) LevelUpStep.Notice(tr("Everyone is at that level already."))
    else LevelUpStep.Moves(offer, hit)

@Composable
fun LevelUpAllFlow(
    settings: CompanionSettings,
    step: LevelUpStep,
    metrics: GbaTextMetrics,
    on: (LevelUpStep?) -> Unit,
) {
    // Every screen's dismiss closes the whole flow instead of going back one step.
    val cancel = { on(null) }
    when (step) {
        is LevelUpStep.Who -> OptionSelector(
            tk("LEVEL UP ALL"), LevelUpScope.entries, LevelUpScope.ALL,
            label = { tr(it.label) },
            m = metrics,
            onPick = { scope ->
                if (step.offer.lowest(scope) != null)
                    on(LevelUpStep.Target(step.offer, scope))
            },
            onDismiss = cancel,
            isEnabled = { scope -> step.offer.lowest(scope) != null },
        )

        is LevelUpStep.Target -> {
            val offer = step.offer
            val topLabel = tr("HIGHEST · LV {0}", offer.highest.level)
            val bossLabel = offer.nextBoss
                ?.let { tr("NEXT BOSS · LV {0}", it.level) } ?: tr("NEXT BOSS")
            val pickLabel = tr("PICK A LEVEL")
            // The cap is passed only when it is both supported and switched on; otherwise pickable
            // gets null.
            val cap = settings.levelCapLevel?.takeIf { settings.levelCapSupported && settings.levelCap }
            val range = offer.pickable(step.scope, cap)
            OptionSelector(
                tk("LEVEL UP ALL"), listOf(topLabel, bossLabel, pickLabel), topLabel,
                label = { it },
                m = metrics,
                onPick = { picked ->
                    when (picked) {
                        // Picks are matched by label text, and the first branch that matches wins.
                        topLabel -> on(afterTarget(offer, offer.highest.within(step.scope)))
                        // With no next boss nothing happens; the option is also disabled below.
                        bossLabel -> offer.nextBoss?.let {
                            on(afterTarget(offer, it.within(step.scope)))
                        }
                        else -> range?.let { on(LevelUpStep.PickLevel(offer, step.scope, it)) }
                    }
                },
                onDismiss = cancel,
                isEnabled = { picked ->
                    when (picked) {
                        // This enabled check mirrors the guards in onPick.
                        bossLabel -> offer.nextBoss != null
                        pickLabel -> range != null
                        else -> true
                    }
                },
                hint = offer.bossName?.let { tr("NEXT: {0}", trGuide(it)) }
                    ?: tr("Every boss is beaten"),
            )
        }

        is LevelUpStep.PickLevel -> {
            // Keyed on step, so each new PickLevel starts the slider at the top of its range.
            var level by remember(step) { mutableIntStateOf(step.range.last) }
            OptionSliderPopup(
                title = tr("PICK A LEVEL"),
                value = tr("LV {0}", level),
                slider = SettingSlider(level, step.range, 1) { level = it },
                m = metrics,
                onDismiss = cancel,
                onDone = { on(LevelUpStep.Planning(step.offer, step.scope, level)) },
            )
        }

        is LevelUpStep.Planning -> {
            // Work the choice out off the main thread; a failure ends in a notice.
            LaunchedEffect(step) {
                // choiceAt runs on the Default dispatcher, and runCatching turns any exception
                // into null.
                val hit = withContext(Dispatchers.Default) {
                    runCatching { step.offer.choiceAt(step.level, step.scope) }.getOrNull()
                }
                // A null result becomes the failure notice; otherwise afterTarget chooses between
                // a notice and the move screen.
                on(if (hit == null) LevelUpStep.Notice(tr("Something went wrong. Nothing was raised."))
                    else afterTarget(step.offer, hit))
            }
        }

        is LevelUpStep.Moves -> {
            // Skipping is the default, and any other pick sets ask to true.
            val skip = tk("SKIP THEM ALL")
            OptionSelector(
                tk("NEW MOVES"), listOf(skip, tk("ASK FOR EACH")), skip,
                label = { tr(it) },
                m = metrics,
                onPick = { picked -> on(LevelUpStep.Confirm(step.offer, step.choice, picked != skip)) },
                onDismiss = cancel,
            )
        }

        is LevelUpStep.Confirm -> {
            // Counts planned entries whose species differs from the old one; with none,
            // listOfNotNull drops that line from the message.
            val evolving = step.choice.planned.count {
                it.plan.species != it.plan.oldSpecies
            }
            OptionConfirm(
                title = tk("LEVEL UP ALL"),
                message = listOfNotNull(
                    tr("{0} POKéMON GO UP TO LV {1}.", step.choice.planned.size, step.choice.level),
                    evolving.takeIf { it > 0 }?.let { tr("{0} WILL EVOLVE.", it) },
                    tr("Save in the game to keep it."),
                ).joinToString("\n"),
                confirmLabel = tk("RAISE"),
                m = metrics,
                onConfirm = {
                    val session = LevelUpSession(step.choice.planned, step.offer.rules)
                    if (step.ask) nextStep(settings, step.offer, session, on)
                    else {
                        // The session skips every question, so write gets the plan without asking
                        // anything.
                        session.skipRest()
                        write(settings, step.offer, session, on)
                    }
                },
                onDismiss = cancel,
            )
        }

        is LevelUpStep.Ask -> {
            val question = step.question
            // Keyed on the member address and move, so the selector's state resets for each new
            // question.
            key(question.addr, question.move) {
                // The slots of the current moves, then the two fixed answers.
                val answers = question.current.indices.toList() + DONT_LEARN + SKIP_REST
                OptionSelector(
                    tr("{0} CAN LEARN {1}", question.name, lookupMove(question.move).name),
                    answers, DONT_LEARN,
                    label = { picked ->
                        when (picked) {
                            SKIP_REST -> tr("SKIP THE REST")
                            DONT_LEARN -> tr("DON'T LEARN IT")
                            else -> tr("FORGET {0}", lookupMove(question.current[picked]).name)
                        }
                    },
                    m = metrics,
                    onPick = { picked ->
                        if (picked == SKIP_REST) {
                            // The questions left are dropped and the plan is written straight
                            // away.
                            step.session.skipRest()
                            write(settings, step.offer, step.session, on)
                        } else {
                            // Passing null keeps the current moves; passing a slot index forgets
                            // the move in that slot.
                            step.session.answer(
                                if (picked == DONT_LEARN) null else picked,
                            )
                            // After each answer the flow moves on to the next question, or writes
                            // when none are left.
                            nextStep(settings, step.offer, step.session, on)
                        }
                    },
                    onDismiss = cancel,
                )
            }
        }

        is LevelUpStep.Notice -> OptionConfirm(
            title = tk("LEVEL UP ALL"),
            message = step.message,
            confirmLabel = tk("OK"),
            m = metrics,
            onConfirm = cancel,
            onDismiss = cancel,
        )
    }
}

// Answer that keeps the current moves and does not learn the new one.
private const val DONT_LEARN = -1

// Answer that skips the remaining move questions.
private const val SKIP_REST = -2
