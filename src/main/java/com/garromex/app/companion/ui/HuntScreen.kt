/*
 * Draws the shiny-hunt screen and routes each player choice on it into ShinyHunts. HuntScreen
 * reads the log's active hunt and picks one of three bodies: the no-hunt page with earlier hunts,
 * the setup sheet built as a list of SettingRow values, or the running dashboard. Two pieces of
 * local state, the open pick list and a pending yes/no question, are drawn over whichever body
 * shows. A row, button or pick list changes the hunt through a ShinyHunts call, and restarting,
 * ending or deleting a hunt waits for a YES in that question first. Helpers below turn a Hunt into
 * labels, percentages, milestones and durations, and rememberWildHere supplies the current map's
 * wild species for the target list.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.HuntOdds
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.Hunt
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.unit.times
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.HuntStatus
import com.garromex.app.companion.data.shinyIconAsset
import com.garromex.app.companion.data.spriteAsset

/**
 * The body depends on two things: ShinyHunts.log.active and dialogOpen. With no active hunt,
 * HuntNone shows. An open sheet shows the setup rows, and otherwise the dashboard shows. The pick
 * and confirm overlays are drawn after the body inside the same Box, so they are layered above it.
 * slots and onRestart reach the dashboard only when the active hunt's method is RESETS.
 */
@Composable
fun HuntScreen(
    snapshot: SnapshotView,
    slots: StateSlots? = null,
    /** Reboots the game; offered only to a RESETS hunt. Null where there is none. */
    onRestart: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Text metrics shared by every window, row and pick list here, and the base for icon sizes in
    // the setup rows.
    val mx = rememberGbaTextMetrics()
    val log = ShinyHunts.log
    // Read on each recomposition, so any change the log reports switches the body on the next
    // frame; null selects the no-hunt page.
    val active = log.active

    /** Which row is focused. */
    var focusRow by rememberSaveable { mutableStateOf(1) }
    /** Whether the setup sheet is up. Persisted, so coming back lands on the
     *  option list the player was in, not the dashboard. */
    var dialogOpen by rememberSaveable { mutableStateOf(false) }

    /** The open pick list. One window over the whole screen. */
    var pick by remember { mutableStateOf<HuntPick?>(null) }
    /** A yes/no question awaiting an answer, as (title, body, what YES does). */
    var confirm by remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }

    // Recomputed only when the snapshot's guide tables, map or dex change; null on a map without
    // encounters, which the members list treats as empty.
    val wildHere = rememberWildHere(snapshot)
    // Read here so that members is rebuilt when spoiler hiding is toggled; while it is on, unseen
    // wild species are left out of the target list.
    val spoilersOn = Spoilers.hiding
    // Worked example: facing species 25 in battle on a map with seen species 16 and 19, a party of
    // 25 and an egg, and a target of 19, members becomes 0, 25, 16, 19. distinct keeps each
    // species at its first position, and party eggs and species 0 never enter.
    val target = active?.target
    // 0 stands for ANY SHINY. The target stays on the list even if it is no
    // longer here.
    val members = remember(snapshot.battleOpponent, wildHere, spoilersOn, snapshot.party, target) {
        (listOf(0) +
            snapshot.battleOpponent.map { it.species } +
            wildHere.orEmpty().filter { !spoilersOn || it.seen }.map { it.species } +
            snapshot.party.filter { !it.isEgg && it.species > 0 }.map { it.species } +
            listOfNotNull(active?.target?.takeIf { it != 0 })).distinct()
    }

    // The game's own per-encounter odds, used wherever the hunt's own odds field is not above 0.
    val odds = ShinyHunts.gameOdds

    // TopStart places the body first, and the pick and confirm overlays drawn later in this Box
    // are layered above it.
    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no active hunt the saved dialogOpen flag is ignored, so the no-hunt page shows even
        // if the flag is still true.
        if (active == null) {
            // START opens the method pick list, and a tapped earlier hunt opens the continue or
            // delete pick list for that hunt.
            HuntNone(
                metrics = mx,
                hunts = log.hunts,
                onStart = { pick = HuntPick.START },
                onOpen = { pick = HuntPick.Earlier(it) },
            )
        } else if (dialogOpen) {
            // The hunt setup: a title, then a list window.
            val iconOf: (Int) -> @Composable () -> Unit = remember(mx) {
                { species ->
                    {
                        // Remembered per metrics, so the same icon factory is handed to every row
                        // until the text size changes. requiredSize keeps each icon at 1.6 line
                        // heights even when the row's constraints are smaller.
                        Box {
                            SpeciesIcon(
                                huntIcon(species),
                                mx.lineHeight * 1.6f,
                                Modifier.requiredSize(mx.lineHeight * 1.6f),
                            )
                        }
                    }
                }
            }
            // Rebuilt on each recomposition from the active hunt. The order of adds is the order
            // of focus indices, so focusRow, saved as a plain Int, points at a different row when
            // rows above it appear or vanish.
            val rows = buildList<SettingRow> {
                // This title is index 0, so focusRow's starting value of 1 lands on TARGET.
                add(groupTitle(tk("THIS HUNT")))
                // ANY SHINY (target 0) gets no icon, and any other target carries its hunt icon.
                // Picking the row opens the TARGET pick list.
                add(
                    SettingRow(
                        tk("TARGET"), targetLabel(active),
                        labelIcon = if (active.target != 0) iconOf(active.target) else null
                    ) { pick = HuntPick.TARGET }
                )
                // The subtitle tells what counts for the current method, taken from methodLine.
                add(
                    SettingRow(
                        tk("METHOD"), methodLabel(active.method),
                        subtitle = methodLine(active.method)
                    ) { pick = HuntPick.METHOD }
                )
                // The per encounter chance; the game's own unless the hunt sets one.
                add(
                    SettingRow(
                        tk("ODDS"),
                        oddsLabel(if (active.odds > 0) active.odds else odds),
                        subtitle = (if (active.odds == 0)
                            tk("The game's own") else null)
                    ) { pick = HuntPick.ODDS }
                )
                // One button adds or takes away a whole run of encounters at once.
                add(
                    SettingRow(
                        tk("COUNT"), groupedNumber(active.count),
                        subtitle = tk("Add or take away many at once")
                    ) { pick = HuntPick.COUNT }
                )
                // How many encounters one press of + or - counts, for the hunts that
                // meet their foes a few at a time.
                add(
                    SettingRow(
                        tk("STEP"), "+" + active.step,
                        badge = NewFeatures.badge("hunt_step"),
                        subtitle = tk("What + and - count, for hordes or several at a time")
                    ) { pick = HuntPick.STEP }
                )
                // Phases are listed newest first by reversing the stored list, each with its
                // species icon and count. Their click does nothing, so picking one only moves the
                // focus.
                if (active.phases.isNotEmpty()) {
                    // The title carries the phase count in the {0} slot; three phases give PHASES
                    // (3).
                    add(groupTitle(tr("PHASES ({0})", active.phases.size)))
                    for (p in active.phases.asReversed()) {
                        add(SettingRow(p.name, groupedNumber(p.count), labelIcon = iconOf(p.species)) {})
                    }
                }

                // Put it down for now and start another, or later pick here back up
                // by choosing it in EARLIER HUNTS.
                add(groupTitle(tk("DONE?")))
                // Holding passes the hunt to ShinyHunts.hold and closes the sheet. What shows next
                // depends on what the log then reports as active.
                add(
                    SettingRow(
                        tk("PUT ON HOLD"), null,
                        subtitle = tk("Keeps its count for later")
                    ) {
                        // Called before dialogOpen is cleared, inside the row's action, after
                        // SettingRows has already stored this row's focus.
                        ShinyHunts.hold(active)
                        dialogOpen = false
                    }
                )
                // NEW HUNT reuses the START pick list; choosing a method there creates the hunt
                // and reopens this sheet.
                add(
                    SettingRow(tk("NEW HUNT"), null) { pick = HuntPick.START }
                )
                // The active hunt is filtered out by id, so it is never offered as an earlier hunt
                // of itself.
                val earlier = log.hunts.filter { it.id != active.id }
                if (earlier.isNotEmpty()) {
                    add(groupTitle(tk("EARLIER HUNTS")))
                    // Each earlier hunt opens the CONTINUE or DELETE pick list for that one hunt.
                    for (h in earlier) add(
                        earlierRow(h, iconOf) { pick = HuntPick.Earlier(h) }
                    )
                }
            }
            // Title window, a gap, then the list window, which takes the remaining height via
            // weight(1f).
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                // Back only closes the sheet, because each pick has already written its setting
                // through ShinyHunts.
                OptionTitleWindow(
                    tk("HUNT OPTIONS"), mx,
                    onBack = { dialogOpen = false },
                )
                WindowGap(mx)
                OptionListWindow(mx, Modifier.fillMaxWidth().weight(1f)) {
                    // Focus lives in focusRow, saved across recreation like dialogOpen, so coming
                    // back to the sheet lands on the same row.
                    SettingRows(
                        rows = rows,
                        metrics = mx,
                        focus = focusRow,
                        onFocus = { focusRow = it },
                    )
                }
            }
        } else {
            // The reset buttons belong to the hunting method, not to the screen.
            val hunting = active
            // Hunt odds above 0 override the game's. With a hunt odds of 0 and game odds of 1000
            // this gives 1000, and a hunt odds of 500 gives 500.
            val hodds = if (hunting.odds > 0) hunting.odds else odds
            // Save-state slots and the restart action reach the dashboard only for a RESETS hunt.
            // For any other method both are null, and that hides their whole button row.
            val hslots = if (hunting.method == HuntMethod.RESETS) slots else null
            // Both checks are needed: a RESETS hunt on a screen without a restart action still
            // gets null here.
            val hrestart = if (onRestart != null && hunting.method == HuntMethod.RESETS) onRestart else null
            // Restart and FOUND IT are wrapped in confirmations rather than called directly. Each
            // only runs its action when YES is picked in the overlay drawn last. FOUND IT's
            // question shows the current count, and its YES passes the hunt's target and name to
            // markFound.
            HuntDashboard(
                hunt = hunting,
                odds = hodds,
                metrics = mx,
                slots = hslots,
                onRestart = hrestart?.let { f -> {
                    // The Triple's third part calls f, the onRestart captured when this wrapper
                    // was built.
                    confirm = Triple(
                        tk("RESTART GAME?"),
                        tr("Reboots the game and reloads its save from disk. Progress since your last in-game save will be lost."),
                    ) { f() }
                } },
                onTarget = { pick = HuntPick.TARGET },
                onFound = {
                    confirm = Triple(
                        tr("FOUND IT?"),
                        tr(
                            "Ends this hunt at {0}, its shiny found.",
                            groupedNumber(hunting.count)
                        ),
                        { ShinyHunts.markFound(hunting, hunting.target, hunting.targetName) },
                    )
                },
                onOptions = { dialogOpen = true },
            )
        }

        // pick holds a single value, so at most one pick list shows at a time. Each onPick and
        // onDismiss clears it, which closes the list.
        when (val p = pick) {
            // The new hunt's target comes from the first battle opponent, if there is one, with
            // its name from speciesName. With no opponent it gets target 0 (ANY SHINY) and an
            // empty name. The setup sheet opens right after so the new hunt can be configured.
            HuntPick.START -> OptionSelector(
                selected = HuntMethod.ENCOUNTERS,
                options = HuntMethod.entries.toList(), title = tk("HOW ARE YOU HUNTING?"),
                label = { m: HuntMethod -> methodLabel(m) },
                m = mx, onPick = { m ->
                    pick = null
                    val opp = snapshot.battleOpponent.firstOrNull()
                    ShinyHunts.newHunt(m, opp?.species ?: 0, opp?.let { speciesName(it.species) } ?: "", 0)
                    dialogOpen = true
                },
                onDismiss = { pick = null },
            )

            // Every change is written as a copy of the hunt through ShinyHunts.update, so the
            // other fields keep their values.
            HuntPick.METHOD -> active?.let { hunt ->
                OptionSelector(
                    selected = hunt.method,
                    options = HuntMethod.entries.toList(), title = tk("METHOD"),
                    label = { m: HuntMethod -> methodLabel(m) },
                    m = mx, onPick = { m -> pick = null; ShinyHunts.update(hunt.copy(method = m)) },
                    onDismiss = { pick = null },
                )
            }

            // Options are the members list built above. Picking 0 clears targetName, and any other
            // species stores its name from speciesName.
            HuntPick.TARGET -> active?.let { hunt ->
                OptionSelector(
                    selected = hunt.target,
                    options = members,
                    title = tk("TARGET"),
                    label = { s: Int -> if (s == 0) tk("ANY SHINY") else speciesName(s) },
                    m = mx, onPick = { s -> pick = null; ShinyHunts.update(hunt.copy(target = s, targetName = if (s == 0) "" else speciesName(s))) },
                    onDismiss = { pick = null },
                )
            }

            // Choice 0 means the game's own odds, so its label shows the game's figure inside
            // GAME'S (…), and picking it makes the hunt fall back to the game's odds.
            HuntPick.ODDS -> active?.let { hunt ->
                OptionSelector(
                    selected = hunt.odds,
                    options = HuntOdds.CHOICES,
                    title = tk("ODDS"),
                    label = { o: Int ->
                        if (o == 0) tr("GAME'S ({0})", oddsLabel(odds)) else oddsLabel(o)
                    },
                    m = mx, onPick = { o -> pick = null; ShinyHunts.update(hunt.copy(odds = o)) },
                    onDismiss = { pick = null },
                    // For the player using a hack, whose game odds this screen cannot read:
                    // a Shiny Charm, the Masuda method, or simply a different game's.
                    hint = tk("A Shiny Charm, the Masuda method or a hack's own odds"),
                )
            }

            // The chosen step becomes the amount the dashboard's + and - buttons add or take away.
            HuntPick.STEP -> active?.let { hunt ->
                OptionSelector(
                    selected = hunt.step, options = HuntOdds.STEPS,
                    title = tk("STEP"),
                    label = { s: Int -> "+" + s },
                    m = mx, onPick = { s -> pick = null; ShinyHunts.update(hunt.copy(step = s)) },
                    onDismiss = { pick = null },
                )
            }

            // selected is null because these amounts are not a setting of the hunt; the list is
            // typed Int? so that null fits. The chosen amount goes straight to ShinyHunts.add, and
            // negative amounts take away.
            HuntPick.COUNT -> active?.let {
                OptionSelector<Int?>(
                    selected = null, options = COUNT_STEPS,
                    title = tk("COUNT"),
                    label = { n -> when {
                        // COUNT_STEPS holds no null, so this branch only completes the nullable
                        // label.
                        n == null -> ""
                        // 100 shows as +100. -10 shows as -10, its minus written by hand before
                        // the negated number.
                        n > 0 -> "+" + groupedNumber(n)
                        else -> "-" + groupedNumber(-n)
                    } },
                    m = mx,
                    onPick = { n -> pick = null; n?.let { ShinyHunts.add(it) } },
                    onDismiss = { pick = null },
                )
            }

            is HuntPick.Earlier -> {
                // The hunt is the one captured when its row was picked, not re-read from the log.
                val h = p.hunt
                OptionSelector(
                    selected = null,
                    options = listOf(
                        EarlierAction.CONTINUE, EarlierAction.DELETE
                    ),
                    title = targetLabel(h),
                    label = { a ->
                        tk(if (a == EarlierAction.CONTINUE) "CONTINUE THIS HUNT" else "DELETE")
                    },
                    m = mx,
                    onPick = { a ->
                        when (a) {
                            // Resuming opens the setup sheet for that hunt, as a new hunt does.
                            EarlierAction.CONTINUE -> {
                                ShinyHunts.resume(h); dialogOpen = true
                            }
                            // Deleting asks first. The question's title is DELETE and its body
                            // names the hunt.
                            EarlierAction.DELETE -> confirm = Triple(
                                tk("DELETE"), targetLabel(h)
                            ) { ShinyHunts.delete(h) }
                            // The action type is nullable because selected is null, so the when
                            // needs this branch. pick is still cleared below.
                            null -> {}
                        }
                        pick = null
                    },
                    onDismiss = { pick = null },
                )
            }

            null -> {}
        }

        // Drawn last, so it is layered above any pick list. YES runs the stored action and then
        // clears confirm, while dismissing only clears it.
        confirm?.let { (title, body, onYes) ->
            OptionConfirm(
                title = title,
                message = body, confirmLabel = tk("YES"),
                m = mx,
                onConfirm = { onYes(); confirm = null },
                onDismiss = { confirm = null },
            )
        }
    }

}

/** The amounts the COUNT pick list adds to or takes away from the count at once. */
private val COUNT_STEPS = listOf(10, 100, 1000, -1, -10, -100)

// =======================================================================================
//  Dashboard
// =======================================================================================

/**
 * The dashboard body: the target (sprite, species icon or a sparkle while none is chosen)
 * with its name, the count with its odds, the step buttons, the hunt numbers and the
 * action buttons.
 */
@Composable
fun huntDashboardSection(
    unit: Float,
    slots: StateSlots?,
    onRestart: (() -> Unit)?,
    onTargetClick: () -> Unit,
    hunt: Hunt,
    metrics: GbaTextMetrics,
    bitmap: ImageBitmap?,
    numMetrics: GbaTextMetrics,
    odds: Int,
    mutedMetrics: GbaTextMetrics,
    onOpenOptions: () -> Unit,
    buttonHeight: Dp,
    onFoundIt: () -> Unit,
) {
    // unit scales every padding and gap; with unit 2 the outer padding is 12 dp and the gaps
    // between sections 8 dp.
    Column(
        Modifier.fillMaxSize().padding((6 * unit).dp),
        verticalArrangement = Arrangement.spacedBy((4 * unit).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The top row takes all height left after the button rows. The target column gets weight 1
        // and the numbers column 1.3, so about 43% and 57% of the width left after the gap.
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy((6 * unit).dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The whole target column, picture and name together, is one click target that opens
            // target choosing.
            Column(
                Modifier.weight(1f).fillMaxHeight().soundClickable(onClick = onTargetClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The picture box takes the column's height above the name, and a sprite fills 90%
                // of it.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    when {
                        bitmap != null ->
                            TrimmedSprite(bitmap, Modifier.fillMaxSize(0.90f))
                        // requiredSize pins the icon at twice the big number's line height, so the
                        // weighted box cannot shrink it.
                        hunt.target != 0 -> SpeciesIcon(
                            huntIcon(hunt.target),
                            numMetrics.lineHeight * 2.0f,
                            Modifier.requiredSize(numMetrics.lineHeight * 2.0f),
                        )
                        else -> PixelArt(
                            TabIcons.sparkles.bitmap, TabIcons.sparkles.palette,
                            Modifier.size(numMetrics.lineHeight * 1.6f),
                        )
                    }
                }
                GbaText(
                    targetLabel(hunt), OptionColors.label, OptionColors.labelShadow, metrics,
                )
            }
            Column(
                Modifier.weight(1.3f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy((3 * unit).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((4 * unit).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count in the big metrics, with the odds in the small muted metrics
                    // beneath.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        GbaText(groupedNumber(hunt.count), OptionColors.value, OptionColors.valueShadow, numMetrics)
                        GbaText(oddsLabel(odds), OptionColors.muted, OptionColors.mutedShadow, mutedMetrics)
                    }
                    // Fixed at 2.4 row heights wide, so the buttons keep one width however long
                    // the count is.
                    Column(
                        Modifier.width(metrics.rowHeight * 2.4f),
                        verticalArrangement = Arrangement.spacedBy((3 * unit).dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The + button takes first focus and adds the hunt's step: with step 5 it
                        // reads +5 and adds 5.
                        OptionButton(
                            "+${hunt.step}", metrics,
                            onClick = { ShinyHunts.add(hunt.step) },
                            modifier = Modifier.fillMaxWidth().height(buttonHeight).focusStart(true),
                            active = true,
                        )
                        // This button takes away the step by passing a negative amount to add, and
                        // shows as inactive at count 0. Its height is 1.05 row heights rather than
                        // buttonHeight.
                        OptionButton(
                            "-${hunt.step}", metrics,
                            onClick = { ShinyHunts.add(-hunt.step) },
                            modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.05f),
                            active = hunt.count > 0,
                        )
                    }
                }
                // The spacer pushes the numbers grid to the bottom of the column.
                Spacer(Modifier.weight(1f))
                // onOpenOptions doubles as the PHASES cell's click, so that cell opens the setup
                // sheet where the phases are listed.
                HuntNumbers(hunt, odds, metrics, mutedMetrics, Modifier.fillMaxWidth(), onOpenOptions)
            }
        }

        // The reset row is left out unless slots or onRestart is given, which HuntScreen does only
        // for a RESETS hunt.
        if (slots != null || onRestart != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((4 * unit).dp)) {
                if (slots != null) {
                    // Loads the slot at currentIndex, and the button is labelled with that same
                    // index.
                    OptionButton(
                        tr("LOAD SLOT {0}", slots.currentIndex), metrics,
                        { slots.requestLoad(slots.currentIndex) },
                        Modifier.weight(1f).height(buttonHeight), active = true,
                    )
                }
                if (onRestart != null) {
                    // Here onRestart is already the confirming wrapper from HuntScreen.
                    OptionButton(tk("RESTART GAME"), metrics, onRestart, Modifier.weight(1f).height(buttonHeight))
                }
            }
        }

        // FOUND IT and OPTIONS split the bottom row equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((4 * unit).dp)) {
            OptionButton(tk("FOUND IT"), metrics, onFoundIt, Modifier.weight(1f).height(buttonHeight))
            OptionButton(tk("OPTIONS"), metrics, onOpenOptions, Modifier.weight(1f).height(buttonHeight))
        }
    }
}

/** The hunt's statistics as a two-column grid of labelled cells; the PHASES cell,
 *  shown only when the hunt has phases, is clickable. */
@Composable
private fun HuntNumbers(
    hunt: Hunt, odds: Int, valueMetrics: GbaTextMetrics, labelMetrics: GbaTextMetrics,
    modifier: Modifier, onPhasesClick: () -> Unit,
) {
    // u scales the cell padding and the border lines.
    val u = valueMetrics.u
    val n = hunt.count
    // The next chance level still ahead, as (fraction, count); null once the count has reached the
    // 99% count.
    val next = nextMilestone(n, odds)
    val byNowLabel = tk("BY NOW")
    // Worked example: if countFor gives 700 for 0.5 and the count is 400, this cell reads 50% AT
    // with 700. Past every milestone it reads BY NOW with 99%+.
    val atLabel = next?.let { tr("{0} AT", percent(it.first)) } ?: byNowLabel
    val atValue = next?.let { groupedNumber(it.second) } ?: "99%+"
    // A hunt without a per-hour figure shows a dash.
    val perHour = hunt.perHour?.let { groupedNumber(it) } ?: "-"
    // Each cell is (label, value, click). Only PHASES has a click, and it is added only when the
    // hunt has phases, so the grid holds four or five cells.
    val cells = buildList<Triple<String, String, (() -> Unit)?>> {
        // The percentage HuntOdds.chanceBy gives for the current count at these odds, shown
        // through percent.
        add(Triple(byNowLabel, percent(HuntOdds.chanceBy(n, odds)), null))
        add(Triple(atLabel, atValue, null))
        add(Triple(tk("TIME"), duration(hunt.playMillis), null))
        add(Triple(tk("PER HOUR"), perHour, null))
        if (hunt.phases.isNotEmpty()) {
            add(Triple(tk("PHASES"), hunt.phases.size.toString(), onPhasesClick))
        }
    }
    // When the theme gives no cell colours, cells are drawn without tint or lines.
    val colors = OptionColors.cells
    // Fixed 2-column grid: every row has exactly 2 equal boxes, so a lone last cell
    // does not span the full width.
    val rows = cells.chunked(2)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Five cells make rows of 2, 2 and 1; four make two full rows.
        rows.forEachIndexed { rowIndex, pair ->
            // IntrinsicSize.Min together with fillMaxHeight keeps both boxes of a row
            // the same height.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top) {
                // Both columns are always drawn, even when a row holds one cell, so the empty box
                // keeps the grid's lines and width.
                for (col in 0 until 2) {
                    val cell = pair.getOrNull(col)
                    var cellMod = Modifier.weight(1f).fillMaxHeight()
                    // Outer borders are drawn only on the grid's edges: top on the first row,
                    // bottom on the last, left on column 0 and right on column 1.
                    if (colors != null) cellMod = cellMod.cell(
                        // Alternate rows are tinted.
                        if (rowIndex % 2 == 0) colors.a else colors.b, colors.line, u,
                        top = rowIndex == 0, bottom = rowIndex == rows.lastIndex,
                        left = col == 0, right = col == 1)
                    // Only a cell with a click action (PHASES) is clickable.
                    val onClick = cell?.third
                    if (onClick != null) cellMod = cellMod.soundClickable(onClick = onClick)
                    // Padding comes after the click modifier, so the whole cell, padding included,
                    // takes the tap.
                    Row(cellMod.padding(horizontal = 4 * u, vertical = 3 * u),
                        Arrangement.Start, Alignment.CenterVertically) {
                        if (cell != null) {
                            // The label takes the free width, which pushes the value to the cell's
                            // right edge.
                            GbaText(cell.first, OptionColors.muted, OptionColors.mutedShadow,
                                labelMetrics, Modifier.weight(1f))
                            GbaText(cell.second, OptionColors.label, OptionColors.labelShadow,
                                valueMetrics)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The no-hunt state: what a hunt does, the START button and, when there are
 * any, the earlier hunts.
 */
@Composable
private fun HuntNone(
    metrics: GbaTextMetrics,
    hunts: List<Hunt>,
    onStart: () -> Unit,
    onOpen: (Hunt) -> Unit,
) {
    // u is the metrics' unit, used for every gap and padding here.
    val u = metrics.u
    // Row 0 of the history list is its title, so the cursor starts on the first hunt.
    val cursor = rememberSaveable { mutableStateOf(1) }
    // Centred and capped at 640 dp wide, so wide screens do not stretch the windows.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 640.dp)) {
            OptionTitleWindow(tk("SHINY HUNT"), metrics, Modifier, tk("NO HUNT"))
            Spacer(Modifier.height(u * 4))
            // weight(1f, false) lets the window shrink to its content yet never grow past the
            // space left for it.
            OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f, false)) {
                Column(
                    Modifier.padding(horizontal = 8 * u, vertical = 6 * u),
                    verticalArrangement = Arrangement.spacedBy(6 * u),
                ) {
                    // The text takes what is left after the button and scrolls when it is too
                    // tall, so START A HUNT stays visible.
                    Column(
                        Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6 * u),
                    ) {
                        GbaText(
                            tr("Start a hunt and the companion counts it for you: wild encounters, resets or hatched eggs. It keeps your odds and time, stops fast forward when a shiny shows up, and holds LOAD STATE for a moment so a slip can't lose it."),
                            OptionColors.label, OptionColors.labelShadow, metrics,
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    // START takes first focus on this page.
                    OptionButton(
                        tk("START A HUNT"), metrics, onStart,
                        Modifier.fillMaxWidth().height(metrics.rowHeight * 1.4f).focusStart(true),
                        null, true,
                    )
                }
            }
            // The history window appears only when the log holds hunts.
            if (hunts.isNotEmpty()) {
                Spacer(Modifier.height(u * 4))
                // The same icon factory as the setup sheet, remembered per metrics.
                val icon: (Int) -> @Composable () -> Unit = remember(metrics) {
                    { species ->
                        {
                            Box {
                                SpeciesIcon(
                                    huntIcon(species),
                                    metrics.lineHeight * 1.6f,
                                    Modifier.requiredSize(metrics.lineHeight * 1.6f),
                                )
                            }
                        }
                    }
                }
                // Each hunt row opens its hunt's pick list through onOpen, and the title row comes
                // first.
                val rows = listOf(groupTitle(tk("EARLIER HUNTS"))) +
                    hunts.map { h -> earlierRow(h, icon) { onOpen(h) } }
                OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f, false)) {
                    // Fill, not hug: the column only outgrows the viewport
                    // once the list really needs to scroll.
                    Box(Modifier.fillMaxSize().padding(start = 8 * metrics.u, top = 6 * metrics.u, bottom = 3 * metrics.u)) {
                        // The cursor state outlives the list, and huntNoneGroup clamps it to the
                        // list's range.
                        huntNoneGroup(rows, metrics, cursor)
                    }
                }
            }
        }
    }
}

private fun selectedIndex(state: MutableState<Int>): Int = state.value
private fun setSelectedIndex(state: MutableState<Int>, i: Int) { state.value = i }
/** Grouped rows with a remembered selection; picking a row
 *  also runs that row's action. */
@Composable
private fun huntNoneGroup(list: List<SettingRow>,
                          metrics: GbaTextMetrics,
                          state: MutableState<Int>) {
    // The list can shrink while the saved index stays. With three rows and a stored 5, the index
    // becomes 2.
    val i = selectedIndex(state).coerceIn(0, list.lastIndex)
    // Remembered per list and state. The index is stored before the row's action runs, so the
    // cursor stays on the picked row.
    val select = remember(list, state) {
        { j: Int -> setSelectedIndex(state, j); list[j].onClick() }
    }
    // Moving the cursor only stores the index, while selecting also runs the row's action.
    GroupedRows(list, metrics, i, select,
        labelWeight = 0.6f,
        onSelectedChange = { k -> setSelectedIndex(state, k) })
}
/** A row for an earlier hunt: species icon, count and status. */
private fun earlierRow(h: Hunt, icon: (Int) -> @Composable () -> Unit,
                       onClick: () -> Unit): SettingRow {
    // A found shiny shows its own species; otherwise the target's.
    val species = h.found?.species ?: h.target
    // A found hunt with a non-empty found name shows that name; otherwise targetLabel gives the
    // target or ANY SHINY.
    val name = h.found?.name?.takeIf { it.isNotEmpty() } ?: targetLabel(h)
    val count = groupedNumber(h.count)
    // Species 0 gets no icon, so an ANY SHINY hunt that found nothing shows none.
    return SettingRow(labelIcon = if (species != 0) icon(species) else null,
                      label = name, value = count, onClick = onClick,
                      subtitle = when (h.status) {
        // A found egg hunt reads FOUND · EGGS. An active hunt shows only its method.
        HuntStatus.FOUND   -> tr("FOUND · {0}", methodLabel(h.method))
        HuntStatus.ON_HOLD -> tr("ON HOLD · {0}", methodLabel(h.method))
        HuntStatus.ACTIVE  -> methodLabel(h.method)
    })
}
/**
 * Prefers the shiny icon asset and falls back to the plain pokemon sprite; null when both give
 * null.
 */
fun huntIcon(species: Int): String? =
    shinyIconAsset(species) ?: spriteAsset("pokemon", species)
/**
 * A stored targetName wins, and an empty one falls back to the species' name.
 */
private fun targetLabel(h: Hunt): String =
    if (h.target == 0) tk("ANY SHINY")
    else h.targetName.ifEmpty { speciesName(h.target) }
/**
 * Short labels for the four methods, used on rows, pick lists and the dashboard title.
 */
fun methodLabel(m: HuntMethod): String = when (m) {
    HuntMethod.ENCOUNTERS -> tk("ENCOUNTERS")
    HuntMethod.RESETS     -> tk("RESETS")
    HuntMethod.EGGS       -> tk("EGGS")
    HuntMethod.BY_HAND    -> tk("BY HAND")
}
/**
 * One-line explanations used as the METHOD row's subtitle.
 */
private fun methodLine(m: HuntMethod): String = when (m) {
    HuntMethod.ENCOUNTERS -> tk("Every wild POKéMON you meet counts")
    HuntMethod.RESETS     -> tk("A gift, a starter or a legendary: each new one after LOAD STATE counts")
    HuntMethod.EGGS       -> tk("Every egg that hatches counts")
    HuntMethod.BY_HAND    -> tk("Only + and - count")
}
/**
 * The grouped number fills the {0} of the 1 IN template.
 */
private fun oddsLabel(odds: Int): String =
    tr("1 IN {0}", groupedNumber(odds))
/** Whole percent, rounded down; near-certain and tiny non-zero
 *  chances get their own labels. */
private fun percent(p: Double): String = when {
    // Checked first, so 0.9995 reads 99%+ rather than the truncated 99%.
    p >= 0.999 -> "99%+"
    // 0.004 reads <1%, while exactly 0 falls through to 0%. Other values truncate, so 0.678 reads
    // 67%.
    p > 0.0 && p < 0.01 -> "<1%"
    else -> "${(p * 100).toInt()}%"
}
/** The first odds milestone whose count is still ahead, or null. */
private fun nextMilestone(count: Int, odds: Int): Pair<Double, Int>? =
    listOf(0.5, 0.75, 0.9, 0.99)
        .map { it to HuntOdds.countFor(it, odds) }
        .firstOrNull { it.second > count }
/**
 * Whole hours are not wrapped at 24, and minutes are those within the hour, padded to two digits.
 */
private fun duration(ms: Long): String {
    val hours = ms / 3_600_000
    // Worked example: 5,430,000 ms gives 1 hour, and 90 whole minutes, of which 90 % 60 = 30, so
    // it reads 1H 30M through the template.
    val minutes = (ms / 60_000 % 60).toString().padStart(2, '0')
    return tr("{0}H {1}M", hours, minutes)
}
private fun setPick(state: MutableState<HuntPick>, pick: HuntPick) { state.value = pick }
private fun setTriple(state: MutableState<Triple<String, String, (() -> Unit)?>?>, triple: Triple<String, String, (() -> Unit)?>?) { state.value = triple }

/**
 * The setup sheet's rows with the focused row kept by the caller: focusing a row hands it to
 * [onFocus], and picking one also runs that row's action.
 */
@Composable
private fun SettingRows(rows: List<SettingRow>, metrics: GbaTextMetrics, focus: Int, onFocus: (Int) -> Unit) {
    // The focus is stored before onClick runs, so whatever the action opens, the row stays focused.
    GroupedRows(
        rows, metrics, focus.coerceIn(0, rows.lastIndex), { i -> onFocus(i); rows[i].onClick() },
        labelWeight = 0.6f, onSelectedChange = onFocus,
    )
}

/**
 * The running hunt: a SHINY HUNT title with the method, over the dashboard body
 * ([huntDashboardSection]) with the target's hunt sprite where the dex tables give one.
 */
@Composable
private fun HuntDashboard(
    hunt: Hunt,
    odds: Int,
    metrics: GbaTextMetrics,
    slots: StateSlots?,
    onRestart: (() -> Unit)?,
    onTarget: () -> Unit,
    onFound: () -> Unit,
    onOptions: () -> Unit,
) {
    // Big metrics for the count and the target icon size, and small ones for the odds.
    val bigMetrics = rememberGbaTextMetrics(3f)
    val smallMetrics = rememberGbaTextMetrics(1f)
    // Null when no dex tables are provided. Then no sprite is fetched, and the section falls back
    // to the species icon or the sparkle.
    val tables = LocalPartyDex.current
    // Sprite of the hunted species, only when the dex tables are loaded and a target is set.
    val picture = if (tables != null && hunt.target != 0) rememberFrontSprite(tables, hunt.target, true) else null
    Column(Modifier.fillMaxSize()) {
        OptionTitleWindow(tk("SHINY HUNT"), metrics, title2 = methodLabel(hunt.method))
        WindowGap(metrics)
        OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f)) {
            // Arguments follow huntDashboardSection's parameter order. unit is the metrics' unit
            // as a plain Float, and buttonHeight is 1.3 row heights.
            huntDashboardSection(
                metrics.u.value, slots, onRestart, onTarget, hunt, metrics, picture, bigMetrics,
                odds, smallMetrics, onOptions, metrics.rowHeight * 1.3f, onFound,
            )
        }
    }
}

/**
 * The wild POKéMON of the map the player stands on, from the game's encounter tables (one entry
 * per method, named by its guide section as [WildPin.Method] knows them, and species), each marked seen and caught by the game's dex; null where the game
 * gives no tables or the map has no encounters.
 */
@Composable
internal fun rememberWildHere(snapshot: SnapshotView): List<HudWild>? {
    // The result is keyed on the tables, map group and number, and dex, so stepping onto another
    // map recomputes it.
    val tables = snapshot.guideTables
    val dex = snapshot.pokedex
    return remember(tables, snapshot.mapGroup, snapshot.mapNum, dex) {
        // With no tables, or no encounters for this map, the whole function returns null.
        val e = tables?.let { GuideRomSource.encounters(it, snapshot.mapGroup, snapshot.mapNum) } ?: return@remember null
        // Headbutt's common and rare slots are joined under one method. distinctBy keeps the first
        // slot of each method and species pair, so a species in several grass slots appears once
        // with that first slot's levels and percent. Without a dex every species counts as seen
        // and none as caught.
        listOf(
            "GRASS / CAVE" to e.grass, "SURFING" to e.water, "ROCK SMASH" to e.rockSmash, "OLD ROD" to e.oldRod,
            "GOOD ROD" to e.goodRod, "SUPER ROD" to e.superRod, "HEADBUTT" to e.headbutt + e.headbuttRare,
            "SAND" to e.sand, "DIVE" to e.dive,
        ).flatMap { (method, slots) ->
            slots.map { s ->
                HudWild(method, s.species, s.minLevel, s.maxLevel, s.percent,
                    seen = dex?.seen?.contains(s.species) ?: true, caught = dex?.caught?.contains(s.species) ?: false)
            }
        }.distinctBy { it.method to it.species }
    }
}
