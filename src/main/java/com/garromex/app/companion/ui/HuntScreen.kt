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

@Composable
fun HuntScreen(
    snapshot: SnapshotView,
    slots: StateSlots? = null,
    /** Reboots the game; offered only to a RESETS hunt. Null where there is none. */
    onRestart: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val mx = rememberGbaTextMetrics()
    val log = ShinyHunts.log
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

    val wildHere = rememberWildHere(snapshot)
    val spoilersOn = Spoilers.hiding
    // members reads target, so the TARGET list is rebuilt when the target changes. Entry 0 comes
    // first, then battle opponents, wild species (only seen ones while spoilers hide), non-egg
    // party species and the target. distinct keeps each species at its first place.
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

    val odds = ShinyHunts.gameOdds

    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no active hunt the start screen shows, whatever dialogOpen holds. With one,
        // dialogOpen picks the setup sheet over the dashboard.
        if (active == null) {
            HuntNone(
                metrics = mx,
                hunts = log.hunts,
                onStart = { pick = HuntPick.START },
                onEarlier = { pick = HuntPick.Earlier(it) },
            )
        } else if (dialogOpen) {
            // The hunt setup: a title, then a list window.
            val iconOf: (Int) -> @Composable () -> Unit = remember(mx) {
                { species ->
                    {
                        Box {
                            // requiredSize keeps the icon at 1.6 line heights even if the row's
                            // constraints are tighter. A 10 px line gives a 16 px icon.
                            SpeciesIcon(
                                huntIcon(species),
                                mx.lineHeight * 1.6f,
                                Modifier.requiredSize(mx.lineHeight * 1.6f),
                            )
                        }
                    }
                }
            }
            val rows = buildList<SettingRow> {
                add(groupTitle(tk("THIS HUNT")))
                add(
                    SettingRow(
                        tk("TARGET"), targetLabel(active),
                        icon = if (active.target != 0) iconOf(active.target) else null
                    ) { pick = HuntPick.TARGET }
                )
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
                if (active.phases.isNotEmpty()) {
                    add(groupTitle(tr("PHASES ({0})", active.phases.size)))
                    // Phases are listed from the last one in the list to the first. Their rows do
                    // nothing when chosen.
                    for (p in active.phases.asReversed()) {
                        add(SettingRow(p.name, groupedNumber(p.count), icon = iconOf(p.species)) {})
                    }
                }

                // Put it down for now and start another, or later pick here back up
                // by choosing it in EARLIER HUNTS.
                add(groupTitle(tk("DONE?")))
                add(
                    SettingRow(
                        tk("PUT ON HOLD"), null,
                        subtitle = tk("Keeps its count for later")
                    ) {
                        // Holding closes the sheet as well.
                        ShinyHunts.hold(active)
                        dialogOpen = false
                    }
                )
                add(
                    SettingRow(tk("NEW HUNT"), null) { pick = HuntPick.START }
                )
                // The active hunt is left out, so it cannot be resumed or deleted from its own
                // sheet.
                val earlier = log.hunts.filter { it.id != active.id }
                if (earlier.isNotEmpty()) {
                    add(groupTitle(tk("EARLIER HUNTS")))
                    for (h in earlier) add(
                        earlierRow(h, iconOf) { pick = HuntPick.Earlier(h) }
                    )
                }
            }
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                OptionTitleWindow(
                    tk("HUNT OPTIONS"), mx,
                    onBack = { dialogOpen = false },
                    showBack = true,
                )
                WindowGap(mx)
                // weight(1f) gives the list all the height left under the title and gap.
                OptionListWindow(mx, Modifier.fillMaxWidth().weight(1f)) {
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
            // A hunt's own odds win only when above 0; 0 falls back to the game's.
            val hodds = if (hunting.odds > 0) hunting.odds else odds
            // Slots and restart reach the dashboard only for a RESETS hunt; any other method gets
            // null.
            val hslots = if (hunting.method == HuntMethod.RESETS) slots else null
            val hrestart = if (onRestart != null && hunting.method == HuntMethod.RESETS) onRestart else null
            HuntDashboard(
                hunt = hunting,
                odds = hodds,
                metrics = mx,
                slots = hslots,
                onRestart = hrestart?.let { f -> {
                    // Restarting always asks first; the reboot runs only on YES.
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

        // The pick list and the confirm question are drawn after the screen's content in the same
        // Box, so they sit on top of it. Unlike focusRow and dialogOpen, neither is saveable, so
        // an open list or question is not restored after recreation.
        when (val p = pick) {
            // The list opens on ENCOUNTERS. Choosing a method builds the hunt from the current
            // snapshot, then opens the setup sheet for it.
            HuntPick.START -> OptionSelector(
                value = HuntMethod.ENCOUNTERS,
                choices = HuntMethod.entries.toList(), title = tk("HOW ARE YOU HUNTING?"),
                labelOf = { m: HuntMethod -> methodLabel(m) },
                metrics = mx, onPick = { m ->
                    pick = null
                    ShinyHunts.newHunt(m, snapshot)
                    dialogOpen = true
                },
                onDismiss = { pick = null },
            )

            // This list and the ones below appear only while a hunt is active; with none, nothing
            // is drawn for them.
            HuntPick.METHOD -> active?.let { hunt ->
                OptionSelector(
                    value = hunt.method,
                    choices = HuntMethod.entries.toList(), title = tk("METHOD"),
                    labelOf = { m: HuntMethod -> methodLabel(m) },
                    metrics = mx, onPick = { m -> pick = null; hunt.method = m },
                    onDismiss = { pick = null },
                )
            }

            HuntPick.TARGET -> active?.let { hunt ->
                OptionSelector(
                    value = hunt.target,
                    choices = members,
                    title = tk("TARGET"),
                    labelOf = { s: Int -> if (s == 0) tk("ANY SHINY") else speciesName(s) },
                    metrics = mx, onPick = { s -> pick = null; hunt.target = s },
                    onDismiss = { pick = null },
                )
            }

            // 0 is the game's own odds and is labelled with the current game value, matching the
            // ODDS row and the dashboard.
            HuntPick.ODDS -> active?.let { hunt ->
                OptionSelector(
                    value = hunt.odds,
                    choices = HuntOdds.CHOICES,
                    title = tk("ODDS"),
                    labelOf = { o: Int ->
                        if (o == 0) tr("GAME'S ({0})", oddsLabel(odds)) else oddsLabel(o)
                    },
                    metrics = mx, onPick = { o -> pick = null; hunt.odds = o },
                    onDismiss = { pick = null },
                    // For the player using a hack, whose game odds this screen cannot read:
                    // a Shiny Charm, the Masuda method, or simply a different game's.
                    subtitle = tk("A Shiny Charm, the Masuda method or a hack's own odds"),
                )
            }

            HuntPick.STEP -> active?.let { hunt ->
                OptionSelector(
                    value = hunt.step, choices = HuntOdds.STEPS,
                    title = tk("STEP"),
                    labelOf = { s: Int -> "+" + s },
                    metrics = mx, onPick = { s -> pick = null; hunt.step = s },
                    onDismiss = { pick = null },
                )
            }

            HuntPick.COUNT -> active?.let {
                // Typed Int? with a null value so no amount shows as the current choice. A pick
                // passes the signed amount to ShinyHunts.add, so choosing -10 adds -10.
                OptionSelector<Int?>(
                    value = null, choices = COUNT_STEPS,
                    title = tk("COUNT"),
                    labelOf = { n -> when {
                        // COUNT_STEPS holds no null; this branch exists only because the type is
                        // nullable.
                        n == null -> ""
                        // Negatives show a minus before the grouped magnitude, so -1000 becomes
                        // "-" plus groupedNumber(1000).
                        n > 0 -> "+" + groupedNumber(n)
                        else -> "-" + groupedNumber(-n)
                    } },
                    metrics = mx,
                    onPick = { n -> pick = null; n?.let { ShinyHunts.add(it) } },
                    onDismiss = { pick = null },
                )
            }

            is HuntPick.Earlier -> {
                val h = p.hunt
                OptionSelector(
                    value = null,
                    choices = listOf(
                        EarlierAction.CONTINUE, EarlierAction.DELETE
                    ),
                    title = targetLabel(h),
                    labelOf = { a ->
                        tk(if (a == EarlierAction.CONTINUE) "CONTINUE THIS HUNT" else "DELETE")
                    },
                    metrics = mx,
                    onPick = { a ->
                        when (a) {
                            EarlierAction.CONTINUE -> {
                                // Resuming an earlier hunt opens the setup sheet for it.
                                ShinyHunts.resume(h); dialogOpen = true
                            }
                            // Deleting goes through a yes/no question. pick is cleared just after
                            // this when, so only the question stays up.
                            EarlierAction.DELETE -> confirm = Triple(
                                tk("DELETE"), targetLabel(h)
                            ) { ShinyHunts.delete(h) }
                        }
                        pick = null
                    },
                    onDismiss = { pick = null },
                )
            }

            null -> {}
        }

        // Drawn last, so a question covers any pick list still open. YES runs its action before
        // clearing the question.
        confirm?.let { (title, body, onYes) ->
            OptionConfirm(
                title = title,
                body = body, yes = tk("YES"),
                metrics = mx,
                onYes = { onYes(); confirm = null },
                onNo = { confirm = null },
            )
        }
    }

}

/** The amounts the COUNT pick list adds to or takes away from the count at once. */
private val COUNT_STEPS = listOf(10, 100, 1000, -1, -10, -100)
