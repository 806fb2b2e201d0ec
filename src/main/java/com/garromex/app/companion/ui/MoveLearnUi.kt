/*
 * Composable pieces for move-learning screens: the moves a party member can pick up by level or
 * from machines in the bag, which party members can use a machine item, and where an item is
 * found. Data comes through rememberLoaded, which shows a cached result at once and otherwise
 * returns null while it loads. Callers show a loading line, or nothing, while the value is null.
 * Learn rows mark the candidate move id as picked and report taps through a callback. Hint pills
 * and reason lists come from each option's advice.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.GuideId
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.LearnOption
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveAdvice
import com.garromex.app.companion.data.MoveLearning
import com.garromex.app.companion.data.TmFit
import com.garromex.app.companion.data.TmLearner
import com.garromex.app.companion.data.Verdict
import com.garromex.app.companion.data.activeMapSecData
import com.garromex.app.companion.data.itemPlaces
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.moveStats
import com.garromex.app.companion.data.typeName
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pill colours: green for learning, replacing and good reasons, red for forget tags and bad
 * reasons, blue for moves already learned or machines a member can use.
 */
private val LearnGreen = Color(0xFF389830)
private val ForgetRed = Color(0xFFD04030)
private val LearnedBlue = Color(0xFF4878C8)

// Shows the cached value at once; when nothing is cached, loads it on the IO dispatcher.
@Composable
fun <T> rememberLoaded(keys: Array<Any?>, cached: () -> T?, load: () -> T): T? {
    // Keyed on keys, so a change of any key makes a fresh state seeded from cached(), while the
    // same keys keep the state across recompositions.
    val value = remember(*keys) { mutableStateOf(cached()) }
    LaunchedEffect(*keys) {
        // Loading is skipped when the cache already gave a value. If load() returns null, the
        // value stays null and callers stay in their loading state until a key changes and the
        // effect runs again.
        if (value.value == null) {
            value.value = withContext(Dispatchers.IO) { load() }
        }
    }
    return value.value
}

/**
 * A different ctx or mon, by equality, restarts the load. The result is null until the options are
 * ready.
 */
@Composable
fun rememberLearnOptions(ctx: LearnContext, mon: MonView): List<LearnOption>? =
    rememberLoaded(
        arrayOf(ctx, mon),
        { MoveLearning.cachedOptions(ctx.tables, ctx.guide, mon, ctx.bag) },
        { MoveLearning.options(ctx.tables, ctx.guide, mon, ctx.bag) })

/**
 * Scrolling list of learnable moves. Level-up options and machine options go under separate
 * headings. A currentLevel of 0 turns off spoiler hiding, so every level-up move is shown.
 */
@Composable
fun CanLearnSection(
    options: List<LearnOption>?,
    candidate: Int,
    onSelect: (Int) -> Unit,
    showHint: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
    currentLevel: Int = 0,
    badge: Int = 0
) {
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(3 * m.u)
    ) {
        if (options == null) {
            GbaText(tr("LOADING"), optionLook.muted, optionLook.mutedShadow, small)
            // Return leaves the whole section, so only this message is drawn inside the column.
            return
        }
        if (options.isEmpty()) {
            GbaText(tr("NOTHING TO LEARN FOR NOW"), optionLook.muted, optionLook.mutedShadow, small, maxLines = 2)
            return
        }
        // An option with an empty tm string is a level-up move and every other option is a machine
        // move; partition keeps the input order in both lists.
        val (levelUp, machine) = options.partition { it.tm.isEmpty() }
        if (levelUp.isNotEmpty()) {
            GbaText(tr("NEXT LEVELS"), optionLook.value, optionLook.valueShadow, small)
            for (option in levelUp) {
                // Moves beyond the spoiler limit stay hidden until tapped.
                if (currentLevel > 0 && Spoilers.moveAhead(currentLevel, option.level, option.move, badge)) {
                    // Revealing stores a key made from the current level, the learn level and the
                    // move, so Spoilers.moveAhead can later let this move through.
                    HiddenLearnRow(option, m, small) {
                        Spoilers.reveal(Spoilers.moveKey(currentLevel, option.level, option.move))
                    }
                } else {
                    LearnRow(option, option.move == candidate, onSelect, showHint, m, small)
                }
            }
        }
        if (machine.isNotEmpty()) {
            GbaText(tr("TMs IN THE BAG"), optionLook.value, optionLook.valueShadow, small)
            // Machine rows are never hidden, because only level-up moves go through the spoiler
            // check.
            for (option in machine) LearnRow(option, option.move == candidate, onSelect, showHint, m, small)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LearnRow(
    option: LearnOption,
    picked: Boolean,
    onPick: (Int) -> Unit,
    showHint: Boolean,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics
) {
    // u is one pixel unit of the text metrics, and every gap and inset below is a multiple of it.
    val u = metrics.u
    val move = lookupMove(option.move)
    val typeName = typeName(move.type)
    val stats = moveStats(option.move)
    // A type name that has no entry in AppColors.typeColors falls back to the muted colour for the
    // accent bar.
    val typeColor = AppColors.typeColors[typeName] ?: optionLook.muted
    val panelColor = optionLook.listFill
    // Tapping the picked row sends 0 so the caller can clear the pick; tapping any other row sends
    // its move id.
    Column(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                // With one unit at 2 px, the accent bar is 6 px wide, starts 4 px down and is 8 px
                // shorter than the row, which leaves it inset at both ends.
                val s = u.toPx()
                // Only the picked row gets the filled panel. The type bar is drawn on every row,
                // after the panel, so it sits on top of it.
                if (picked) drawPixelRoundRect(panelColor, radius = 3 * s)
                drawPixelRoundRect(typeColor, topLeft = Offset(0f, 2 * s), size = Size(3 * s, size.height - 4 * s), radius = s)
            }
            .soundClickable { onPick(if (picked) 0 else option.move) }
            .padding(start = 8 * u, top = 2 * u, end = 3 * u, bottom = 2 * u),
        verticalArrangement = Arrangement.spacedBy(2 * u)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Level-up rows are labelled with "Lv" and the level, and machine rows with their tm
            // text.
            GbaText(if (option.tm.isEmpty()) "${tr("Lv")} ${option.level}" else option.tm, optionLook.muted, optionLook.mutedShadow, small)
            Spacer(Modifier.width(4 * u))
            GbaText(move.name, optionLook.label, optionLook.labelShadow, metrics, Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TypeBadge(typeName)
            Spacer(Modifier.weight(1f))
            // Power is always shown. Accuracy and PP appear only when moveStats has figures for
            // the move.
            Stat(tr("PWR"), powerLabel(move.power), small)
            if (stats != null) {
                Spacer(Modifier.width(6 * u))
                // An accuracy of 0 is shown as a dash instead of a number.
                Stat(tr("ACC"), if (stats.accuracy == 0) "—" else stats.accuracy.toString(), small)
                Spacer(Modifier.width(6 * u))
                Stat(tr("PP"), stats.pp.toString(), small)
            }
        }
        // With hints on, each row shows its verdict pill. The per-reason pills are added only on
        // the picked row, green when the reason is good and red otherwise.
        if (showHint) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                VerdictBadge(option.advice)
                if (picked) for (reason in option.advice.reasons) {
                    // The reason text goes through tr as a key, with its args spread as format
                    // arguments.
                    VerdictPill(tr(reason.text, *reason.args.toTypedArray()), if (reason.good) LearnGreen else ForgetRed)
                }
            }
        }
    }
}

/** One of a learn row's move figures: its [label], then its [value]. */
@Composable
private fun Stat(label: String, value: String, m: GbaTextMetrics) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        GbaText(label, optionLook.muted, optionLook.mutedShadow, m)
        Spacer(Modifier.width(2 * m.u))
        GbaText(value, optionLook.label, optionLook.labelShadow, m)
    }
}

/**
 * Placeholder for a move past the spoiler limit: it keeps the learn level, hides the move name
 * behind a generic label, and draws a muted bar instead of a type colour. Tapping it calls
 * onReveal.
 */
@Composable
private fun HiddenLearnRow(option: LearnOption, metrics: GbaTextMetrics, small: GbaTextMetrics, onReveal: () -> Unit) {
    val u = metrics.u
    val muted = optionLook.muted
    Row(
        Modifier.fillMaxWidth()
            .drawBehind {
                val s = u.toPx()
                drawPixelRoundRect(muted, topLeft = Offset(0f, 2 * s), size = Size(3 * s, size.height - 4 * s), radius = s)
            }
            .soundClickable { onReveal() }
            .padding(start = 8 * u, top = 2 * u, end = 3 * u, bottom = 2 * u),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GbaText("${tr("Lv")} ${option.level}", optionLook.muted, optionLook.mutedShadow, small)
        Spacer(Modifier.width(4 * u))
        GbaText(tr("A NEW MOVE"), optionLook.label, optionLook.labelShadow, metrics, Modifier.weight(1f))
        GbaText(tr("SHOW"), optionLook.muted, optionLook.mutedShadow, small)
    }
}

/**
 * An UNSURE verdict draws no pill. REPLACE names the move to drop, looked up from the advice's
 * forget id.
 */
@Composable
private fun VerdictBadge(advice: MoveAdvice) = when (advice.verdict) {
    Verdict.LEARN -> VerdictPill(tr("LEARN"), LearnGreen)
    Verdict.REPLACE -> VerdictPill(tr("FORGET {0}", lookupMove(advice.forget).name), LearnGreen)
    Verdict.SKIP -> VerdictPill(tr("SKIP"), verdictGrey)
    Verdict.KNOWN -> VerdictPill(tr("LEARNED"), LearnedBlue)
    Verdict.UNSURE -> Unit
}

@Composable
fun ForgetTag() {
    VerdictPill(tr("FORGET"), ForgetRed)
}

/**
 * Reloads when ctx, the party or the item id changes, and is null until the learners are ready.
 */
@Composable
fun rememberTmLearners(ctx: LearnContext, party: List<MonView>, item: ItemView): List<TmLearner>? =
    rememberLoaded(
        arrayOf(ctx, party, item.itemId),
        { MoveLearning.cachedLearners(ctx.tables, ctx.guide, party, item.itemId) },
        { MoveLearning.learners(ctx.tables, ctx.guide, party, item.itemId) })

@Composable
fun TmLearnersRow(
    ctx: LearnContext,
    party: List<MonView>,
    item: ItemView,
    titleColor: Color,
    titleShadow: Color,
    m: GbaTextMetrics
) {
    // Nothing is drawn for items that are not TMs, for an empty party, or while the learners are
    // still null.
    if (!MoveLearning.isTm(item.itemId) || party.isEmpty()) return
    val learners = rememberTmLearners(ctx, party, item) ?: return
    val u = m.u
    val small = rememberGbaTextMetrics(1f)
    // best is a party index, worked out only when hints are on. When it is null there is no BEST
    // pill and no summary line.
    val best = if (ctx.showHints) MoveLearning.best(learners) else null
    Column(
        Modifier.padding(top = 4 * u),
        verticalArrangement = Arrangement.spacedBy(3 * u)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            for (l in learners) {
                // l.index is used as a slot in party, so each learner has to refer to this same
                // party list.
                val mon = party[l.index]
                Column(
                    verticalArrangement = Arrangement.spacedBy(1 * u),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    MonIcon(mon, 40 * u)
                    // The best member shows BEST in place of its fit pill. Any fit other than ABLE
                    // or LEARNED shows as NOT ABLE.
                    if (l.index == best) VerdictPill(tr("BEST"), LearnGreen)
                    else when (l.fit) {
                        TmFit.ABLE -> VerdictPill(tr("ABLE"), LearnedBlue)
                        TmFit.LEARNED -> VerdictPill(tr("LEARNED"), LearnedBlue)
                        else -> VerdictPill(tr("NOT ABLE"), verdictGrey)
                    }
                }
            }
        }
        if (best != null) {
            // first and !! both throw unless best matches a learner whose advice is set, so
            // MoveLearning.best has to return only such an index.
            val advice = learners.first { it.index == best }.advice!!
            val mon = party[best]
            // For a REPLACE verdict the line also names the move to forget.
            val line = if (advice.verdict == Verdict.REPLACE) tr("BEST FOR {0}: FORGET {1}", mon.name, lookupMove(advice.forget).name)
            else tr("BEST FOR {0}", mon.name)
            GbaText(line, titleColor, titleShadow, small, maxLines = 2)
        }
    }
}

@Composable
fun ItemPlacesRow(guide: GuideId?, item: ItemView, titleColor: Color, titleShadow: Color, m: GbaTextMetrics) {
    val id = item.itemId
    // Recomputed only when the item id or guide changes. Map sections with no entry in
    // activeMapSecData are dropped, names are upper-cased, and duplicates are removed with the
    // first order kept.
    val places = remember(id, guide) {
        itemPlaces(guide, id).mapNotNull { activeMapSecData[it]?.name?.uppercase() }.distinct()
    }
    if (places.isEmpty()) return
    // Example: five places show the first two and rest = 3, giving "FOUND IN A, B AND 3 MORE".
    // With one or two places, rest is not above 0, so the plain line is used.
    val shown = places.take(2).joinToString(", ")
    val rest = places.size - 2
    val line = if (rest > 0) tr("FOUND IN {0} AND {1} MORE", shown, rest) else tr("FOUND IN {0}", shown)
    GbaText(
        line, titleColor, titleShadow, m,
        Modifier.padding(top = 3 * m.u), maxLines = 2
    )
}

@Composable
fun XyTmLearnersRow(party: List<MonView>, item: ItemView, m: GbaTextMetrics) {
    // Only items listed in XyDexNow.machineItems get the row, and only when the party is not
    // empty.
    if (item.itemId !in XyDexNow.machineItems || party.isEmpty()) return
    // The key includes each member's species and move names, so a change in either reruns the
    // check on the Default dispatcher. The row draws nothing while the result is still null.
    val fits = produceState<List<TmFit>?>(null, item.itemId, party.map { it.species to it.moves.map { move -> move.name } }) {
        value = withContext(Dispatchers.Default) { xyTmFits(party, item.itemId) { id -> XyDexNow.load(id) } }
    }.value ?: return
    val u = m.u
    Row(Modifier.fillMaxWidth().padding(top = 4 * u), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        party.forEachIndexed { slot, mon ->
            Column(verticalArrangement = Arrangement.spacedBy(1 * u), horizontalAlignment = Alignment.CenterHorizontally) {
                MonIcon(mon, 40 * u)
                // Fits are read by slot, and getOrNull makes any slot past the end of the list
                // show NOT ABLE.
                when (fits.getOrNull(slot)) {
                    TmFit.ABLE -> VerdictPill(tr("ABLE"), LearnedBlue)
                    TmFit.LEARNED -> VerdictPill(tr("LEARNED"), LearnedBlue)
                    else -> VerdictPill(tr("NOT ABLE"), verdictGrey)
                }
            }
        }
    }
}
