/*
 * Shows the prompt cards that slide down from the top: one-time feature tips taken from a
 * scheduler, and three one-off asks about fly style, battle retry and spoilers. Each host keeps an
 * Animatable that runs from 1 to 0 over 15 seconds while its prompt is visible. That value feeds
 * the card's countdown bar, and reaching 0 records a timeout answer. The hosts wrap the card in
 * AnimatedVisibility and pass their answer callbacks to FeatureTipCard. The card lays out logo,
 * tag, title, body, key hints, two buttons and the bar, either side by side or stacked.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.garromex.app.companion.FeatureTips
import com.garromex.app.companion.FlyStyle
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.TipId
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** A feature hint: its title, its body text and the label for trying it. */
data class FeatureTip(val title: String, val body: String, val tryLabel: String)

/** Text of the one-time discovery tips (see [FeatureTips]). */
fun featureTipText(id: TipId): FeatureTip = when (id) {
    // The when is an expression with no else branch, so every TipId needs an entry here for the
    // code to compile. The third value of each entry becomes the label of the primary button.
    TipId.ZOOM -> FeatureTip(
        tr("ZOOM OUT, LOOK AROUND"),
        tr("With EXPAND you can see further than the game ever showed you."),
        tk("SHOW ME"),
    )
    TipId.EXPAND -> FeatureTip(
        tr("SEE MORE OF THE WORLD"),
        tr("EXPAND draws the map past the game's edges, so the whole screen is the game. No black bars, nothing stretched."),
        tk("TURN ON"),
    )
    TipId.QUICK_MENU -> FeatureTip(
        tr("EVERYTHING IN ONE PRESS"),
        tr("The QUICK MENU opens the PC, flies, gets on your bike or saves a state without leaving the field."),
        tk("OPEN IT"),
    )
    TipId.HUD -> FeatureTip(
        tr("TAP THE HUD"),
        tr("Tap a party icon for its summary, the minimap for the map, BAG to use an item."),
        tk("SHOW ME"),
    )
    TipId.PC -> FeatureTip(
        tr("THE PC, FROM ANYWHERE"),
        tr("Open your boxes from the BAG tab or the QUICK MENU. No walk back to town."),
        tk("OPEN PC"),
    )
    TipId.AUTO_RUN -> FeatureTip(
        tr("NO NEED TO HOLD B"),
        tr("AUTO-RUN makes you run on the field by itself. Hold B when you want to walk."),
        tk("TURN ON"),
    )
    TipId.WILD -> FeatureTip(
        tr("TIRED OF WILD BATTLES?"),
        tr("Switch wild encounters off for a while. Fishing and story battles still happen."),
        tk("SWITCH OFF"),
    )
    TipId.REUSABLE_TMS -> FeatureTip(
        tr("KEEP YOUR TMS"),
        tr("With REUSABLE TMS a TM stays in your bag after it teaches a move."),
        tk("TURN ON"),
    )
    TipId.FLY -> FeatureTip(
        tr("FLY WITHOUT THE MENUS"),
        tr("Pick a town you've been to and fly there: FLY on the MAP, or in the QUICK MENU."),
        tk("FLY NOW"),
    )
    TipId.DS_TRIGGERS -> FeatureTip(
        tr("TRIGGERS IN DS GAMES"),
        tr("A DS game on one screen keeps its touch screen out of the way. Your triggers bring it in and change how the two screens sit."),
        tk("SHOW ME"),
    )
}

/**
 * Shows the scheduler's current tip only while active is true, and starts the countdown for it.
 * keysFor supplies the hint pairs for the tip on screen. onTry runs only after the scheduler has
 * recorded the answer.
 */
@Composable
fun FeatureTipHost(
    active: Boolean,
    stacked: Boolean,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    maxWidth: Dp = 760.dp,
    /** The current tip's triggers, shown on the card as key hints. */
    keysFor: (TipId) -> List<Pair<String, String>> = { emptyList() },
    onTry: (TipId) -> Unit,
) {
    // With no scheduler, nothing is composed: no card is drawn and no countdown starts.
    val scheduler = FeatureTips.scheduler ?: return
    val tip = scheduler.current
    // Keeps the last tip so the card still has its text while animating out.
    var shown by remember { mutableStateOf<TipId?>(null) }
    // The write happens on every composition that has a tip, so a new tip replaces the old text at
    // once.
    if (tip != null) shown = tip
    // Starts at 1 so that a card composed before the effect runs still shows a full bar.
    val fraction = remember { Animatable(1f) }

    // Keyed on both tip and active, so a new tip or a change of active cancels the running
    // countdown. If active goes false and then true again, the same tip gets a fresh 15 seconds.
    // timedOut is reached only when animateTo completes; cancellation throws out of it first.
    LaunchedEffect(tip, active) {
        if (tip == null || !active) return@LaunchedEffect
        // The Animatable outlives each tip, so it may still sit at 0 or partway from the previous
        // one. Snapping to 1 makes each countdown start full; for example, after 6 s the value is
        // 0.6.
        fraction.snapTo(1f)
        fraction.animateTo(0f, tween(15000, easing = LinearEasing))
        scheduler.timedOut(tip)
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The slide offset of -it moves the card by its own full height above the top edge. Exit
        // (220 ms) is slightly shorter than enter (260 ms).
        AnimatedVisibility(
            visible = active && tip != null,
            enter = slideInVertically(tween(260)) { -it } + fadeIn(tween(260)),
            exit = slideOutVertically(tween(220)) { -it } + fadeOut(tween(220)),
        ) {
            // shown is null only before any tip has appeared, and in that case the block draws
            // nothing.
            val t = shown ?: return@AnimatedVisibility
            val text = featureTipText(t)
            // Both callbacks check scheduler.current == t. During the exit animation, shown still
            // holds the old tip, so taps on the departing card do nothing and a tip is never
            // answered twice.
            FeatureTipCard(
                tip = text,
                modifier = cardModifier,
                keys = keysFor(t),
                progress = fraction.value,
                stacked = stacked,
                maxWidth = maxWidth,
                onTry = {
                    if (scheduler.current == t) {
                        scheduler.answered(t)
                        // answered runs first, so the scheduler has already moved on by the time
                        // the caller reacts.
                        onTry(t)
                    }
                },
                onDismiss = { if (scheduler.current == t) scheduler.answered(t) },
            )
        }
    }
}

/** The one-time ask about the FLY style: keeping it picks the scenic FLY,
 *  declining picks the classic one, and a 15s countdown answers nothing. */
fun flyStyleAskText(): FeatureTip = FeatureTip(
    tr("ENJOYED THE VIEW?"),
    tr("FLY now takes you there over the map. Keep it, or use the classic FLY. Change it any time in SETTINGS > FLY STYLE."),
    tk("KEEP IT"),
)

/**
 * The keep button answers SCENIC, the dismiss button CLASSIC, and a timeout null. Every path
 * clears FlyStyleAsk.showing before calling onAnswer, which hides the card.
 */
@Composable
fun FlyStyleAskHost(
    active: Boolean,
    stacked: Boolean,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    maxWidth: Dp = 760.dp,
    onAnswer: (FlyStyle?) -> Unit,
) {
    val showing = FlyStyleAsk.showing
    val fraction = remember { Animatable(1f) }

    // When a button clears showing, this effect is relaunched, which cancels the countdown in
    // progress. The relaunched effect then returns early, so a button answer is never followed by
    // a second onAnswer(null).
    LaunchedEffect(showing, active) {
        if (!showing || !active) return@LaunchedEffect
        fraction.snapTo(1f)
        fraction.animateTo(0f, tween(15000, easing = LinearEasing))
        // timed out: no answer
        FlyStyleAsk.showing = false
        onAnswer(null)
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = active && showing,
            enter = slideInVertically(tween(260)) { -it } + fadeIn(tween(260)),
            exit = slideOutVertically(tween(220)) { -it } + fadeOut(tween(220)),
        ) {
            // No keys are passed here, so this card shows no key hints.
            val text = flyStyleAskText()
            FeatureTipCard(
                tip = text,
                modifier = cardModifier,
                progress = fraction.value,
                stacked = stacked,
                maxWidth = maxWidth,
                onTry = {
                    FlyStyleAsk.showing = false
                    onAnswer(FlyStyle.SCENIC)
                },
                onDismiss = {
                    FlyStyleAsk.showing = false
                    onAnswer(FlyStyle.CLASSIC)
                },
                tag = tk("NEW"),
                dismissLabel = tk("USE CLASSIC"),
            )
        }
    }
}

/** The ask shown after a lost battle; a 15s countdown answers no. */
fun battleRetryAskText(): FeatureTip = FeatureTip(
    tr("TRY THAT BATTLE AGAIN?"),
    tr("Go back to the start of the battle you lost, as if it never happened."),
    tk("RETRY"),
)

/**
 * This host never clears asking itself. The card stays up until the caller turns asking off, and
 * each full countdown calls onAnswer(false) once.
 */
@Composable
fun BattleRetryAskHost(
    asking: Boolean,
    active: Boolean,
    stacked: Boolean,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    maxWidth: Dp = 760.dp,
    onAnswer: (retry: Boolean) -> Unit,
) {
    val fraction = remember { Animatable(1f) }

    // As with the other hosts, losing and regaining active restarts the countdown from full.
    LaunchedEffect(asking, active) {
        if (!asking || !active) return@LaunchedEffect
        fraction.snapTo(1f)
        fraction.animateTo(0f, tween(15000, easing = LinearEasing))
        // timed out: counts as a no
        onAnswer(false)
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = active && asking,
            enter = slideInVertically(tween(260)) { -it } + fadeIn(tween(260)),
            exit = slideOutVertically(tween(220)) { -it } + fadeOut(tween(220)),
        ) {
            // No dismissLabel is passed, so the card uses the default NO THANKS label.
            val text = battleRetryAskText()
            FeatureTipCard(
                tip = text,
                modifier = cardModifier,
                progress = fraction.value,
                stacked = stacked,
                maxWidth = maxWidth,
                onTry = { onAnswer(true) },
                onDismiss = { onAnswer(false) },
                tag = tk("NEW"),
            )
        }
    }
}

/** The pixel-GBA tip card: title, body, key hints, the two actions and an
 *  optional countdown bar. */
@Composable
fun FeatureTipCard(
    tip: FeatureTip,
    modifier: Modifier = Modifier,
    keys: List<Pair<String, String>> = emptyList(),
    progress: Float? = 0.65f,
    stacked: Boolean = false,
    maxWidth: Dp = 760.dp,
    onTry: () -> Unit = {},
    onDismiss: () -> Unit = {},
    tag: String = tk("TIP"),
    dismissLabel: String = tk("NO THANKS"),
) {
    // u comes from tm and drives every padding, spacing and corner size on the card. The small
    // metrics set the text size of the body, the key hints and the side-by-side buttons.
    val tm = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(1f)
    val u = tm.u
    // drawBehind comes before padding, so the layered box fills the padded area. For example, with
    // u of 2 dp the text sits 20 dp in from the sides, 16 dp from the top and 12 dp from the
    // bottom. widthIn only caps the width; a narrower parent still wins.
    Column(
        modifier
            .widthIn(max = maxWidth)
            .drawBehind { drawLayeredBox(OptionColors.listLayers.inPx(u.toPx()), OptionColors.titleFill, 3 * u.toPx()) }
            .padding(start = 10 * u, top = 8 * u, end = 10 * u, bottom = 6 * u)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For example, a line height of 10 dp gives a 24 dp logo.
            AppLogo(Modifier.size(tm.lineHeight * 2.4f))
            Spacer(Modifier.width(8 * u))
            // weight(1f) gives the text column whatever width the logo and spacer leave. The title
            // is held to one line and the body to three.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OptionBadge(tag, tm)
                    Spacer(Modifier.width(4 * u))
                    GbaText(tip.title, OptionColors.label, OptionColors.labelShadow, tm, maxLines = 1)
                }
                Spacer(Modifier.height(2 * u))
                GbaText(tip.body, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 3)
                // Side-by-side layout: the key hints sit under the body.
                if (!stacked && keys.isNotEmpty()) {
                    Spacer(Modifier.height(4 * u))
                    Keys(keys, small)
                }
            }
        }
        // In the stacked layout, both buttons take equal weight, so each gets half the row minus
        // the 6u gap. In the side-by-side layout, a weighted spacer pushes the two smaller buttons
        // to the right edge.
        if (stacked) {
            // Stacked layout: the key hints go under the copy, then the actions
            // span the card.
            if (keys.isNotEmpty()) {
                Spacer(Modifier.height(6 * u))
                Keys(keys, small)
            }
            Spacer(Modifier.height(6 * u))
            Row(horizontalArrangement = Arrangement.spacedBy(6 * u), verticalAlignment = Alignment.Top) {
                // The dismiss button comes before the try button in both layouts, so the primary
                // action always sits on the right.
                OptionButton(dismissLabel, tm, modifier = Modifier.weight(1f), onClick = onDismiss)
                OptionButton(tip.tryLabel, tm, modifier = Modifier.weight(1f), value = true, onClick = onTry)
            }
        } else {
            Spacer(Modifier.height(4 * u))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                OptionButton(dismissLabel, small, onClick = onDismiss)
                Spacer(Modifier.width(4 * u))
                OptionButton(tip.tryLabel, small, value = true, onClick = onTry)
            }
        }
        // Countdown bar: the remaining fraction over the full track.
        if (progress != null) {
            Spacer(Modifier.height(5 * u))
            Box(
                Modifier
                    .fillMaxWidth().height(2 * u)
                    .background(OptionColors.listFill, PixelRoundedShape(u))
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(progress)
                        .height(2 * u)
                        .background(OptionColors.muted, PixelRoundedShape(u))
                )
            }
        }
    }
}

/** A row of key hints, each a bordered key with its verb beside it. */
@Composable
private fun Keys(keys: List<Pair<String, String>>, small: GbaTextMetrics) {
    // Hints are laid out in one row with no wrapping, 10 small units apart.
    Row(horizontalArrangement = Arrangement.spacedBy(10 * small.u), verticalAlignment = Alignment.CenterVertically) {
        // The first value of each pair goes in the bordered box, and the second is drawn beside
        // it.
        keys.forEach { (keys, verb) -> KeyHint(keys, verb, small) }
    }
}

/** One trigger: a bordered key and the verb it fires. */
@Composable
private fun KeyHint(keys: String, verb: String, small: GbaTextMetrics) {
    val u = small.u
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .drawBehind {
                    // The corner size is 2u here, against 3u for the card, so the key boxes look
                    // tighter than the frame.
                    drawLayeredBox(OptionColors.titleLayers.inPx(u.toPx()), OptionColors.titleFill, 2 * u.toPx())
                }
                .padding(horizontal = 5 * u, vertical = 2 * u)
        ) {
            GbaText(keys, OptionColors.value, OptionColors.valueShadow, small)
        }
        Spacer(Modifier.width(4 * u))
        GbaText(verb, OptionColors.label, OptionColors.labelShadow, small)
    }
}

/** The one-time spoiler ask: shown in game while [Spoilers.askingOnCompanion]
 *  is false, on the companion otherwise. A 15s countdown answers nothing. */
fun spoilerAskText(): FeatureTip = FeatureTip(
    tr("PLAY WITHOUT SPOILERS?"),
    tr("The companion can show only what the game has shown you: POKéMON you've met, moves you've learned, the boss ahead. Change it any time in SETTINGS > SPOILERS."),
    tk("NO SPOILERS"),
)

/**
 * Answers go straight to Spoilers.answer: true for no spoilers, false for show everything, and
 * null on timeout. There is no active flag, so the countdown runs whenever showing is true.
 */
@Composable
fun SpoilerAskHost(
    inGame: Boolean,
    stacked: Boolean,
    onCompanion: Boolean,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    maxWidth: Dp = 760.dp,
) {
    // Only one surface shows the ask at a time. For example, with asking true and
    // askingOnCompanion false, the host with inGame true shows the card and the companion host
    // stays hidden.
    val showing = Spoilers.asking && (if (Spoilers.askingOnCompanion) onCompanion else inGame)
    val fraction = remember { Animatable(1f) }

    // Keyed only on showing, so the countdown restarts from full each time the ask reappears on
    // this surface.
    LaunchedEffect(showing) {
        if (!showing) return@LaunchedEffect
        fraction.snapTo(1f)
        fraction.animateTo(0f, tween(15000, easing = LinearEasing))
        // timed out: no answer
        Spoilers.answer(null)
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = showing,
            enter = slideInVertically(tween(260)) { -it } + fadeIn(tween(260)),
            exit = slideOutVertically(tween(220)) { -it } + fadeOut(tween(220)),
        ) {
            val text = spoilerAskText()
            FeatureTipCard(
                tip = text,
                modifier = cardModifier,
                progress = fraction.value,
                stacked = stacked,
                maxWidth = maxWidth,
                onTry = { Spoilers.answer(true) },
                onDismiss = { Spoilers.answer(false) },
                tag = tk("NEW"),
                dismissLabel = tk("SHOW EVERYTHING"),
            )
        }
    }
}
